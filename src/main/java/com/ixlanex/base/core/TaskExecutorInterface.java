/*
 * Contract for running one task described by a string-keyed map.
 */
package com.ixlanex.base.core;

import java.util.Map;

public interface TaskExecutorInterface {
    void execute(Map<String, Object> task);
}
