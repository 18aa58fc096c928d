/*
 * Wraps a Jedis pool and reads through to Redis: each get returns the cached entry, or else calls
 * the given loader and caches what it returns, as JSON text for plain values or as a hash for
 * models.
 */
package com.ixlanex.base.redis;

import com.ixlanex.base.common.Util;
import com.ixlanex.base.core.Core;
import com.ixlanex.base.model.BaseModel;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

@Component
public class Redis {
    private final JedisPool pool;

    /**
     * Host and port fall back to a local Redis on the default port when the properties are unset.
     */
    public Redis(@Value("${spring.redis.host:127.0.0.1}") String host, @Value("${spring.redis.port:6379}") int port) {
        pool = new JedisPool(new JedisPoolConfig(), host, port);
    }

    /**
     * Closing the client hands it back to the pool.
     */
    public Jedis getClient() {
        return pool.getResource();
    }

    /**
     * The value is cached as JSON text; a null from the method is not cached.
     */
    public <T> T get(String key, RedisGetMethodInterface method, TypeReference<T> type) {
        try (Jedis client = getClient()) {
            String text = client.get(key);
            if (text != null) {
                // A hit returns without calling the loader; unparsable text decodes to null.
                return Util.INSTANCE.jsonDecode(text, type);
            }
            Object value = method.method();
            if (value != null) {
                // Set without an expiry, so the entry stays until it is deleted or flushed.
                client.set(key, Util.INSTANCE.jsonEncode(value));
            }
            return Util.mapper.convertValue(value, type);
        }
    }

    /**
     * The model is cached as a hash; on a miss the loaded model caches itself.
     */
    public <T extends BaseModel> T get(String key, Class<T> clazz, RedisGetModelInterface method) {
        try (Jedis client = getClient()) {
            Map<String, String> hash = client.hgetAll(key);
            // A missing key yields an empty map, which counts as a miss.
            if (!hash.isEmpty()) {
                return Core.M().convertMapToModel(hash, clazz);
            }
        }
        // The loader runs after the client has gone back to the pool, so cache() takes its own
        // connection instead of a second one while this one is held.
        BaseModel model = method.model();
        if (model != null) {
            model.cache();
        }
        return clazz.cast(model);
    }
}
