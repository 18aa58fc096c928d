/*
 * Base exception carrying the negative code -3; its only constructor needs a message.
 */
package com.ixlanex.base.exception;

public class InvalidConfigurationException extends BaseException {
    public InvalidConfigurationException(String message) {
        super(-3, message);
    }
}
