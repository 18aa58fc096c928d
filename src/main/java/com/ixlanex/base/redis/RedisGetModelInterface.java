/*
 * Callback with one no-argument method that returns a BaseModel instance.
 */
package com.ixlanex.base.redis;

import com.ixlanex.base.model.BaseModel;

public interface RedisGetModelInterface {
    BaseModel model();
}
