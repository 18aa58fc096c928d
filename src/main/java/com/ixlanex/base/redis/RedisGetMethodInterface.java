/*
 * Callback with one no-argument method that returns an arbitrary object.
 */
package com.ixlanex.base.redis;

public interface RedisGetMethodInterface {
    Object method();
}
