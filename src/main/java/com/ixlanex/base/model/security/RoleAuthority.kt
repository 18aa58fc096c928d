/*
 * Links one role to one authority by holding both ids, so a role with several authorities takes
 * one row per pair. The companion object is empty, so the class offers no lookups of its own.
 */
package com.ixlanex.base.model.security

import com.ixlanex.base.model.BaseModel
import com.ixlanex.base.model.Model
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 授权和角色关联持久化
 */

@Model(tableName = "role_authority")
class RoleAuthority : BaseModel() {

    @JsonProperty("id")
    var id: Long = 0

    @JsonProperty("role_id")
    var roleId: Long = 0

    @JsonProperty("authority_id")
    var authorityId: Long = 0

    @JsonProperty("weight")
    var weight: Int = 0

    @JsonProperty("create_time")
    var createTime: Long = 0

    @JsonProperty("update_time")
    var updateTime: Long = 0


    /**
     * Returns this row's own id, not roleId or authorityId.
     */
    override fun ID(): Long {
        return id
    }

    companion object {

    }

    @JsonIgnore
    override fun keys(): Array<String> {
        return arrayOf("id", "role_id", "authority_id", "weight", "create_time", "update_time")
    }

    /**
     * Leaves weight out of keys(), and detailKeys() returns the same names.
     */
    @JsonIgnore
    override fun basicKeys(): Array<String> {
        return arrayOf("id", "role_id", "authority_id", "create_time", "update_time")
    }

    @JsonIgnore
    override fun detailKeys(): Array<String> {
        return arrayOf("id", "role_id", "authority_id", "create_time", "update_time")
    }


}
