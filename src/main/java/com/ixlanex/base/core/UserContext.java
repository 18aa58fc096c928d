/*
 * An immutable user id and user type, built by the interceptor from a looked-up token and read
 * back by controllers.
 */
package com.ixlanex.base.core;

/**
 * The signed-in user of a request, as its token carries it.
 */
public class UserContext {
    private final long userId;
    private final int userType;

    public UserContext(long userId, int userType) {
        this.userId = userId;
        this.userType = userType;
    }

    public long getUserId() {
        return userId;
    }

    public int getUserType() {
        return userType;
    }
}
