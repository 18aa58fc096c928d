/*
 * A runtime exception with a numeric code; CommonTest lists each subclass's code and message.
 */
package com.ixlanex.base.exception;

public class BaseException extends RuntimeException {
    private final int code;

    public BaseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
