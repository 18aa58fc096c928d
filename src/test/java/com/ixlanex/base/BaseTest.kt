/*
 * Gives the tests a Spring Boot application built only from the library's configuration and a
 * controller that echoes the request's user. It also provides a base class that resets the
 * database tables and Redis before each test.
 */
package com.ixlanex.base

import com.ixlanex.base.controller.BaseController
import com.ixlanex.base.redis.Redis
import org.jooq.DSLContext
import org.jooq.impl.DSL
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.SpringBootConfiguration
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.annotation.Import
import org.springframework.test.context.TestPropertySource
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

/**
 * An application as a user of the library writes it: it imports the library's configuration.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import(BaseConfiguration::class)
class TestApplication

@RestController
class UserContextController : BaseController() {
    /**
     * Answers "none" when the request has no user context.
     */
    @GetMapping("/user-id")
    fun userId(): String = userContext?.userId?.toString() ?: "none"
}

/**
 * Runs against MariaDB, Redis and the pay gateway stand-in, each test on empty tables and cache.
 */
@SpringBootTest(classes = [TestApplication::class])
@TestPropertySource(locations = ["file:stubs/gateway.properties"])
abstract class BaseTest {
    @Autowired
    lateinit var dsl: DSLContext

    @Autowired
    lateinit var redis: Redis

    @BeforeEach
    fun clean() {
        // The list must name every table a test writes, or rows leak into the next test.
        listOf("money", "pay", "pay_notification", "authority", "role", "role_authority", "token", "user_authority", "user_role")
            .forEach { dsl.truncate(DSL.table(DSL.name(it))).execute() }
        // flushDB empties the whole selected Redis database, not only the library's keys.
        redis.client.use { it.flushDB() }
    }
}
