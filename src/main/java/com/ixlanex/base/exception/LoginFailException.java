/*
 * Base exception carrying code 3; the no-argument constructor supplies the message "login fail".
 */
package com.ixlanex.base.exception;

public class LoginFailException extends BaseException {
    public LoginFailException() {
        this("login fail");
    }
    public LoginFailException(String message) {
        super(3, message);
    }
}
