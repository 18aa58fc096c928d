/*
 * Base exception carrying code 6; the no-argument constructor supplies "exists".
 */
package com.ixlanex.base.exception;

public class ExistsException extends BaseException {
    public ExistsException() {
        this("exists");
    }
    public ExistsException(String message) {
        super(6, message);
    }
}
