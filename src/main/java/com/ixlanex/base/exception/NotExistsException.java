/*
 * Base exception carrying code 5; the no-argument constructor supplies the message "not exists".
 */
package com.ixlanex.base.exception;

public class NotExistsException extends BaseException {
    public NotExistsException() {
        this("not exists");
    }
    public NotExistsException(String message) {
        super(5, message);
    }
}
