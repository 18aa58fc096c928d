/*
 * Shared helpers: one Jackson mapper that every model conversion and JSON cache in the library
 * goes through, random digit strings, lenient number parsing, epoch-second time, and JsonPath
 * reads that return null for absent paths.
 */
package com.ixlanex.base.common

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.PathNotFoundException
import com.jayway.jsonpath.TypeRef
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date

object Util {
    /**
     * Maps models to and from maps and JSON through their @JsonProperty names.
     */
    @JvmField
    val mapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    private val random = SecureRandom()

    fun generateRandomNumberString(length: Int): String {
        val sb = StringBuilder(length)
        // Each character is a digit 0 to 9 drawn from SecureRandom; length 0 gives an empty
        // string.
        repeat(length) { sb.append(random.nextInt(10)) }
        return sb.toString()
    }

    fun jsonEncode(value: Any?): String {
        return mapper.writeValueAsString(value)
    }

    /**
     * Null for empty or unparsable text.
     */
    fun <T> jsonDecode(text: String?, type: TypeReference<T>): T? {
        if (text.isNullOrEmpty()) {
            return null
        }
        return try {
            mapper.readValue(text, type)
        } catch (e: JsonProcessingException) {
            null
        }
    }

    fun parseLong(value: Any?): Long? {
        // Numbers are truncated, so 2.9 gives 2; anything else is read as trimmed text, so " 42 "
        // gives 42 while "4.2" or "x" gives null.
        return when (value) {
            null -> null
            is Number -> value.toLong()
            else -> value.toString().trim().toLongOrNull()
        }
    }

    fun parseLong(value: Any?, default: Long): Long {
        return parseLong(value) ?: default
    }

    /**
     * Epoch seconds.
     */
    fun time(): Long {
        return System.currentTimeMillis() / 1000
    }

    fun timeFormat(seconds: Long, pattern: String): String {
        // A new SimpleDateFormat is made per call because one instance must not be shared across
        // threads; it formats in the JVM's default time zone.
        return SimpleDateFormat(pattern).format(Date(seconds * 1000))
    }

    /**
     * Null when the path is absent.
     */
    fun <T> readValue(ctx: DocumentContext, path: String, type: Class<T>): T? {
        return try {
            // Other JsonPath errors are not caught.
            ctx.read(path, type)
        } catch (e: PathNotFoundException) {
            null
        }
    }

    /**
     * The value is read plain and mapped by Jackson, so this works on contexts whose provider has
     * no TypeRef mapping.
     */
    fun <T> readValue(ctx: DocumentContext, path: String, type: TypeRef<T>): T? {
        val value: Any = try {
            ctx.read<Any>(path)
        } catch (e: PathNotFoundException) {
            return null
        }
        return mapper.convertValue(value, mapper.typeFactory.constructType(type.type))
    }
}
