/*
 * Maps a row of the role table to a model with snake_case JSON names, with lookups by id or by key
 * through Core.Q(). It has the same shape as Authority but no path field.
 */
package com.ixlanex.base.model.security

import com.ixlanex.base.core.Core
import com.ixlanex.base.model.BaseModel
import com.ixlanex.base.model.Model
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 角色持久化
 */

@Model(tableName = "role")
class Role : BaseModel() {

    @JsonProperty("id")
    var id: Long = 0

    @JsonProperty("name")
    var name = ""

    @JsonProperty("key")
    var key = ""

    @JsonProperty("weight")
    var weight: Int = 0

    @JsonProperty("create_time")
    var createTime: Long = 0

    @JsonProperty("update_time")
    var updateTime: Long = 0

    override fun ID(): Long {
        return id
    }

    companion object {

        fun findById(id: Long): Role? {
            return Core.Q().findById(Role::class.java, id)
        }

        /**
         * Queries the key column with the given string rather than the id column, so callers must
         * handle a null result.
         */
        fun findByKey(key: String): Role? {
            return Core.Q().findByCol(Role::class.java, "key", key)
        }

    }


    @JsonIgnore
    override fun keys(): Array<String> {
        return arrayOf("id", "name", "key", "weight", "create_time", "update_time")
    }

    /**
     * Gives every name of keys() except weight, and detailKeys() returns the same list, so weight
     * appears only in the full set.
     */
    @JsonIgnore
    override fun basicKeys(): Array<String> {
        return arrayOf("id", "name", "key", "create_time", "update_time")
    }

    @JsonIgnore
    override fun detailKeys(): Array<String> {
        return arrayOf("id", "name", "key", "create_time", "update_time")
    }


}
