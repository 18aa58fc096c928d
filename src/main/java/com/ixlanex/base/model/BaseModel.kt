/*
 * Gives every model its persistence. save turns the model into a column map through the Jackson
 * mapper and stamps the times, then either inserts through Core's Query and writes the generated
 * id back, or updates the row by its id. cache writes the same columns to a Redis hash, which
 * Redis.get reads back into a model, and persist does both in that order.
 */
package com.ixlanex.base.model

import com.ixlanex.base.common.Util
import com.ixlanex.base.core.Core
import com.ixlanex.base.redis.Redis
import com.ixlanex.base.redis.RedisKey
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.type.TypeReference

/**
 * A row of the table named by the class's @Model, with the columns of keys(); its values go to and
 * from maps through the @JsonProperty names.
 */
abstract class BaseModel {
    abstract fun ID(): Long

    abstract fun keys(): Array<String>

    abstract fun basicKeys(): Array<String>

    abstract fun detailKeys(): Array<String>

    open fun cacheKey(): String {
        return RedisKey.model(javaClass, ID())
    }

    @JsonIgnore
    fun isNew(): Boolean {
        // Ids start at 0, so an unsaved model stays new until save writes back the generated id.
        return ID() <= 0
    }

    /**
     * Stamps create_time (new rows only) and update_time where the model has them; false stops
     * the save.
     */
    open fun beforeSave(setTime: Boolean): Boolean {
        if (setTime) {
            val now = Util.time()
            val stamps = HashMap<String, Any>()
            if (isNew() && keys().contains("create_time")) {
                stamps["create_time"] = now
            }
            if (keys().contains("update_time")) {
                stamps["update_time"] = now
            }
            // updateValue writes through the @JsonProperty names, so these keys must be the
            // model's JSON names.
            Util.mapper.updateValue(this, stamps)
        }
        return true
    }

    /**
     * Inserts a new row and takes its generated id, or updates the row with this id.
     */
    fun save() {
        if (!beforeSave(true)) {
            return
        }
        val values = columnValues()
        // The id is never written as a value: the database generates it on insert, and on update
        // the WHERE clause selects by it.
        values.remove("id")
        if (isNew()) {
            Util.mapper.updateValue(this, mapOf("id" to Core.Q().insert(javaClass, values)))
        } else {
            Core.Q().update(javaClass, ID(), values)
        }
    }

    fun persist() {
        save()
        cache()
    }

    /**
     * Writes keys() as a Redis hash under cacheKey().
     */
    fun cache() {
        // Nulls become empty strings, because hash values are text.
        val hash = columnValues().mapValues { it.value?.toString() ?: "" }
        Core.getBean(Redis::class.java)!!.client.use {
            it.hset(cacheKey(), hash)
        }
    }

    private fun columnValues(): MutableMap<String, Any?> {
        val all = Util.mapper.convertValue(this, object : TypeReference<Map<String, Any?>>() {})
        // Keeps the order of keys(); a key the model does not serialize maps to null.
        return keys().associateWithTo(LinkedHashMap()) { all[it] }
    }
}
