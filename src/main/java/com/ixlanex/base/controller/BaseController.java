/*
 * Lets controller subclasses read the current request's user context from the "user_context"
 * attribute of the injected request.
 */
package com.ixlanex.base.controller;

import com.ixlanex.base.core.UserContext;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BaseController {
    @Autowired
    protected HttpServletRequest httpServletRequest;

    @Nullable
    protected UserContext getUserContext() {
        Object userContext = httpServletRequest.getAttribute("user_context");
        // Returns null when the attribute is missing or is not a UserContext, so callers must
        // check the result.
        if (userContext instanceof UserContext) {
            return (UserContext) userContext;
        }
        return null;
    }
}
