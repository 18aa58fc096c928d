/*
 * Links a user, identified by user_id together with user_type, to one authority id, one row per
 * pair. The companion object is empty, so the class has no lookups of its own.
 */
package com.ixlanex.base.model.security

import com.ixlanex.base.model.BaseModel
import com.ixlanex.base.model.Model
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 权限和用户关联持久化
 */

@Model(tableName = "user_authority")
class UserAuthority : BaseModel() {

    @JsonProperty("id")
    var id: Long = 0

    @JsonProperty("user_id")
    var userId: Long = 0

    @JsonProperty("user_type")
    var userType: Long = 0

    @JsonProperty("authority_id")
    var authorityId: Long = 0

    @JsonProperty("weight")
    var weight: Int = 0

    @JsonProperty("create_time")
    var createTime: Long = 0

    @JsonProperty("update_time")
    var updateTime: Long = 0


    /**
     * Returns the row's own id, not the user id or the authority id.
     */
    override fun ID(): Long {
        return id
    }

    companion object {

    }

    @JsonIgnore
    override fun keys(): Array<String> {
        return arrayOf("id", "user_id", "user_type", "authority_id", "weight", "create_time", "update_time")
    }

    /**
     * Gives every name of keys() except weight.
     */
    @JsonIgnore
    override fun basicKeys(): Array<String> {
        return arrayOf("id", "user_id", "user_type", "authority_id", "create_time", "update_time")
    }

    @JsonIgnore
    override fun detailKeys(): Array<String> {
        return arrayOf("id", "user_id", "authority_id", "create_time", "update_time")
    }

}
