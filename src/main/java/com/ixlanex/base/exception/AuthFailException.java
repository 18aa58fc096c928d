/*
 * Base exception carrying code 2; the no-argument constructor supplies the message "auth fail".
 */
package com.ixlanex.base.exception;

public class AuthFailException extends BaseException {
    public AuthFailException() {
        this("auth fail");
    }
    public AuthFailException(String message) {
        super(2, message);
    }
}
