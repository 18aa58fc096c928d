/*
 * Base exception carrying code 7; the no-argument constructor supplies the message "not allowed".
 */
package com.ixlanex.base.exception;

public class NotAllowedException extends BaseException {
    public NotAllowedException() {
        this("not allowed");
    }
    public NotAllowedException(String message) {
        super(7, message);
    }
}
