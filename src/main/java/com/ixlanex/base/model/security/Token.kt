/*
 * Maps a row of the token table to a model that is cached under its token string, with lookups by
 * id or by token value through Core.Q(). Extra per-token values live in ext as a JSON object of
 * strings, which getExt() reads one key at a time. The class is open so that it can be subclassed.
 */
package com.ixlanex.base.model.security

import com.ixlanex.base.common.Util
import com.ixlanex.base.core.Core
import com.ixlanex.base.model.BaseModel
import com.ixlanex.base.model.Model
import com.ixlanex.base.redis.RedisKey
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference

/**
 * Token持久化
 */

@Model(tableName = "token")
open class Token : BaseModel() {

    @JsonProperty("id")
    var id: Long = 0

    @JsonProperty("token")
    var token = ""

    @JsonProperty("status")
    var status = 0

    @JsonProperty("user_id")
    var userId: Long = 0

    @JsonProperty("user_type")
    var userType = 0

    @JsonProperty("expire_time")
    var expireTime: Long = 0

    @JsonProperty("ext")
    var ext = ""

    @JsonProperty("weight")
    var weight = 0

    @JsonProperty("create_time")
    var createTime: Long = 0

    @JsonProperty("update_time")
    var updateTime: Long = 0

    override fun ID(): Long {
        return id
    }

    companion object {

        fun findById(id: Long): Token? {
            return Core.Q().findById(Token::class.java, id)
        }

        /**
         * Matches the parameter named key against the token column, not against a key column.
         */
        fun findByToken(key: String): Token? {
            return Core.Q().findByCol(Token::class.java, "token", key)
        }

    }


    /**
     * Builds the cache key from the token string rather than from id, so two Token objects with
     * the same token value share one key.
     */
    override fun cacheKey(): String {
        return RedisKey.token(token)
    }


    @JsonIgnore
    override fun keys(): Array<String> {
        return arrayOf(
                "id",
                "token",
                "status",
                "user_id",
                "user_type",
                "expire_time",
                "ext",
                "weight",
                "create_time",
                "update_time"

        )
    }

    /**
     * Drops weight from keys(), and detailKeys() below lists the same names.
     */
    @JsonIgnore
    override fun basicKeys(): Array<String> {
        return arrayOf(
                "id",
                "token",
                "status",
                "user_id",
                "user_type",
                "expire_time",
                "ext",
                "create_time",
                "update_time"

        )
    }

    @JsonIgnore
    override fun detailKeys(): Array<String> {
        return arrayOf(
                "id",
                "token",
                "status",
                "user_id",
                "user_type",
                "expire_time",
                "ext",
                "create_time",
                "update_time"

        )
    }

    /**
     * Decodes ext again on every call and returns the value under key. It returns null when
     * decoding gives null, when the map is empty or when key is absent. For example, ext
     * {"device":"ios"} gives "ios" for device and null for lang.
     */
    fun getExt(key: String): String? {
        val map = Util.jsonDecode<Map<String, String>>(ext, object : TypeReference<Map<String, String>>() {

        })
        map?.let {
            if (it.isNotEmpty()) {
                return map[key]
            }
        }
        return null
    }
}
