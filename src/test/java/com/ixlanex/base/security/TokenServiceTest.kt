/*
 * Checks TokenService's two stores. create puts the token in Redis at once and writes its row in
 * the background, so the tests poll the table before relying on it. getToken falls back to the
 * table once the cache is lost.
 */
package com.ixlanex.base.security

import com.ixlanex.base.BaseTest
import com.ixlanex.base.model.security.Token
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class TokenServiceTest : BaseTest() {
    @Autowired
    lateinit var tokenService: TokenService

    /** Waits for the background write of a new token. */
    private fun stored(token: String): Token {
        // Polls up to 100 times at 50 ms intervals, about 5 seconds, before failing.
        repeat(100) {
            Token.findByToken(token)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("token not stored: $token")
    }

    /**
     * Empties Redis so getToken must read the table.
     */
    private fun loseCache() = redis.client.use { it.flushDB() }

    @Test
    fun `a token is cached at once, stored in the background and found after the cache is lost`() {
        // The arguments are user id, user type, a third value, the expiry in epoch seconds and
        // extra string values.
        val token = tokenService.create(7, 2, 1, 2000000000, mapOf("shop" to "42"))

        assertTrue(token.token.matches(Regex("[0-9a-f]{32}")))
        assertEquals(7, tokenService.getToken(token.token)!!.userId)
        assertTrue(stored(token.token).id > 0)
        loseCache()
        val found = tokenService.getToken(token.token)!!
        assertEquals(2, found.userType)
        assertEquals(2000000000, found.expireTime)
        assertEquals("42", found.getExt("shop"))
        assertNull(found.getExt("other"))
        // A token created without extra values has none.
        assertNull(tokenService.create(7, 2, 1, 0).getExt("shop"))
        assertNull(tokenService.getToken("0".repeat(32)))
    }

    @Test
    fun `an invalidated token is no longer answered`() {
        val token = tokenService.create(7, 2, 1, 2000000000)
        stored(token.token)
        assertNotNull(tokenService.getToken(token.token))

        // Invalidation must reach both the cache and the table, since the token stays unanswered
        // after the cache is lost.
        tokenService.invalidateToken(token.token)

        assertNull(tokenService.getToken(token.token))
        loseCache()
        assertNull(tokenService.getToken(token.token))
    }
}
