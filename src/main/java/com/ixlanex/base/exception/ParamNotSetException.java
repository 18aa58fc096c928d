/*
 * Base exception carrying code 1; its only constructor needs a message.
 */
package com.ixlanex.base.exception;

public class ParamNotSetException extends BaseException {
    public ParamNotSetException(String message) {
        super(1, message);
    }
}
