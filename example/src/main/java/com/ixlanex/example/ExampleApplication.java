/*
 * Runs a Spring Boot application on the library: login creates a token for a user id, and an
 * interceptor turns the token header of every later request into a UserContext request attribute,
 * which getUserContext hands to /me. The interceptor only attaches the context and never rejects a
 * request, so each endpoint decides whether a missing user is an error; /me throws
 * AuthFailException then. TokenService comes from the component scan of the imported
 * BaseConfiguration.
 */
package com.ixlanex.example;

import com.ixlanex.base.BaseConfiguration;
import com.ixlanex.base.common.Util;
import com.ixlanex.base.controller.BaseController;
import com.ixlanex.base.core.UserContext;
import com.ixlanex.base.exception.AuthFailException;
import com.ixlanex.base.model.security.Token;
import com.ixlanex.base.security.TokenService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * A web application on the library: a login that hands out a token, and /me for the token's user.
 */
@SpringBootApplication
@Import(BaseConfiguration.class)
@RestController
public class ExampleApplication extends BaseController implements WebMvcConfigurer {
    @Autowired
    private TokenService tokenService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, Object handler) {
                String header = request.getHeader("token");
                // A missing header skips the lookup, and an unknown or invalidated token gives
                // null from getToken, so the request goes on without a context.
                Token token = header == null ? null : tokenService.getToken(header);
                if (token != null) {
                    // The attribute name must be the one BaseController reads; CommonTest drives a
                    // controller through the same name.
                    request.setAttribute("user_context", new UserContext(token.getUserId(), token.getUserType()));
                }
                return true;
            }
        });
    }

    @PostMapping("/login")
    public String login(@RequestParam long userId) {
        // Passes user type 1 and an expiry one day (86400 seconds) after the current epoch second,
        // and returns only the token string.
        return tokenService.create(userId, 1, 0, Util.INSTANCE.time() + 86400).getToken();
    }

    @GetMapping("/me")
    public long me() {
        UserContext userContext = getUserContext();
        if (userContext == null) {
            throw new AuthFailException();
        }
        return userContext.getUserId();
    }
}
