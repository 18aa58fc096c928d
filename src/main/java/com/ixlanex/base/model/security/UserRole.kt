/*
 * Maps a user_role row that links a user to a role, with the JSON names equal to the column names
 * so that BaseModel's save and cache and the finders move values by them.
 */
package com.ixlanex.base.model.security

import com.ixlanex.base.model.BaseModel
import com.ixlanex.base.model.Model
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 角色和用户关联持久化
 */

@Model(tableName = "user_role")
class UserRole : BaseModel() {

    @JsonProperty("id")
    var id: Long = 0

    @JsonProperty("user_id")
    var userId: Long = 0

    @JsonProperty("role_id")
    var roleId: Long = 0

    /**
     * A negative weight marks the link as deleted, and the finders skip it.
     */
    @JsonProperty("weight")
    var weight: Int = 0

    @JsonProperty("create_time")
    var createTime: Long = 0

    @JsonProperty("update_time")
    var updateTime: Long = 0


    override fun ID(): Long {
        return id
    }

    @JsonIgnore
    override fun keys(): Array<String> {
        return arrayOf("id", "user_id", "role_id", "weight", "create_time", "update_time")
    }

    @JsonIgnore
    override fun basicKeys(): Array<String> {
        // Unlike keys(), this leaves out weight.
        return arrayOf("id", "user_id", "role_id", "create_time", "update_time")
    }

    @JsonIgnore
    override fun detailKeys(): Array<String> {
        return arrayOf("id", "user_id", "role_id", "create_time", "update_time")
    }

}
