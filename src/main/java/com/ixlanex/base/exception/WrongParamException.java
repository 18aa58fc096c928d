/*
 * Base exception carrying code 4; its only constructor needs a message.
 */
package com.ixlanex.base.exception;

public class WrongParamException extends BaseException {
    public WrongParamException(String message) {
        super(4, message);
    }
}
