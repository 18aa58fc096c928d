/*
 * Maps a row of the authority table to a model whose JSON names are the snake_case column names.
 * It offers lookups by id and by key through Core.Q(), and lists its columns for BaseModel in
 * three sets, of which only keys() includes weight.
 */
package com.ixlanex.base.model.security

import com.ixlanex.base.core.Core
import com.ixlanex.base.model.BaseModel
import com.ixlanex.base.model.Model
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 权限持久化
 */

@Model(tableName = "authority")
class Authority : BaseModel() {

    @JsonProperty("id")
    var id: Long = 0

    @JsonProperty("name")
    var name = ""

    @JsonProperty("key")
    var key = ""

    @JsonProperty("path")
    var path = ""

    @JsonProperty("weight")
    var weight: Int = 0

    @JsonProperty("create_time")
    var createTime: Long = 0

    @JsonProperty("update_time")
    var updateTime: Long = 0

    /**
     * Returns the id field, which stays 0 until one is assigned.
     */
    override fun ID(): Long {
        return id
    }

    companion object {

        fun findById(id: Long): Authority? {
            return Core.Q().findById(Authority::class.java, id)
        }

        /**
         * Matches the given string against the key column rather than against id, and the result
         * is nullable.
         */
        fun findByKey(key: String): Authority? {
            return Core.Q().findByCol(Authority::class.java, "key", key)
        }

    }

    @JsonIgnore
    override fun keys(): Array<String> {
        return arrayOf("id", "name", "key", "path", "weight", "create_time", "update_time")
    }

    /**
     * Gives the names of keys() without weight, and detailKeys() below returns the identical list.
     */
    @JsonIgnore
    override fun basicKeys(): Array<String> {
        return arrayOf("id", "name", "key", "path", "create_time", "update_time")
    }

    @JsonIgnore
    override fun detailKeys(): Array<String> {
        return arrayOf("id", "name", "key", "path", "create_time", "update_time")
    }


}
