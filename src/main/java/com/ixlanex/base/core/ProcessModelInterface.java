/*
 * Contract that turns a bean and string parameters into a string-keyed map.
 */
package com.ixlanex.base.core;

import java.util.Map;

public interface ProcessModelInterface {
    Map<String, Object> processModel(Object bean, String[] param);
}
