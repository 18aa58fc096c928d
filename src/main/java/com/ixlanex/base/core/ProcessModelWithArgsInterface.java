/*
 * Contract that maps a model, string parameters and extra object arguments to a map.
 */
package com.ixlanex.base.core;

import java.util.Map;

public interface ProcessModelWithArgsInterface {
    Map<String, Object> processModel(Object model, String[] params, Object[] args);
}
