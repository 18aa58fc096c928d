/*
 * Issues access tokens kept both as a database row and as a Redis entry. create builds a Token
 * around a fresh makeToken value and caches it at once. It then hands the database write to an
 * eight-thread pool, so the token can be returned before the row exists. getToken reads the Redis
 * key and passes a loader that queries the token column. invalidateToken updates the row and
 * deletes the key.
 */
package com.ixlanex.base.security

import com.ixlanex.base.common.Util
import com.ixlanex.base.core.Core
import com.ixlanex.base.model.security.Token
import com.ixlanex.base.redis.Redis
import com.ixlanex.base.redis.RedisGetModelInterface
import com.ixlanex.base.redis.RedisKey
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import org.springframework.util.DigestUtils
import java.util.UUID
import java.util.concurrent.Executors
import javax.annotation.PreDestroy

@Component("BaseTokenService")
class TokenService {

    private val executorService = Executors.newFixedThreadPool(8)

    // Tokens already queued are still persisted; the pool's threads end after them.
    @PreDestroy
    fun destroy() {
        executorService.shutdown()
    }

    @Autowired
    lateinit var redis: Redis

    // md5 of the current time, a random number, today's token counter and a UUID
    fun makeToken(): String {
        // Each call increments today's counter in Redis, so two tokens made in the same
        // millisecond still hash different input; use closes the client when the block returns.
        Core.getBean(Redis::class.java)!!.client.use {
            val count = it.incr(RedisKey.todayTokenCount()).toString()
            val time = System.currentTimeMillis().toString()
            val temp = time + ":" + Math.random() + ":" + count + ":" + UUID.randomUUID().toString()
            return DigestUtils.md5DigestAsHex(temp.toByteArray())
        }
    }

    /**
     * JvmOverloads gives Java callers a form without ext. An empty ext map is treated like null
     * and leaves ext unset.
     */
    @JvmOverloads
    fun create(userId: Long, userType: Int, status: Int, expireTime: Long, ext: Map<String, String>? = null): Token {
        val token = Token().apply {
            this.token = makeToken()
            this.userId = userId
            this.userType = userType
            this.status = status
            this.expireTime = expireTime
            this.createTime = Util.time()
            this.updateTime = this.createTime
            if(ext != null && ext.isNotEmpty()) {
                this.ext = Util.jsonEncode(ext)
            }
        }

        // persisted in the background, cached right away
        executorService.execute {
            token.persist()
        }
        token.cache()
        return token
    }

    fun getToken(token: String): Token? {
        return redis.get(RedisKey.token(token), Token::class.java, object: RedisGetModelInterface {
            override fun model(): Token? {
                return Core.Q().findByCol(Token::class.java, "token", token)
            }
        })
    }

    fun invalidateToken(token: String) {
        val redisKey = RedisKey.token(token)
        // Only a token that has a database row is changed; for an unknown token both the row
        // update and the cache delete are skipped.
        val tokenModel = Core.Q().findByCol(Token::class.java, "token", token)
        if (tokenModel != null) {
            tokenModel.weight = -1
            tokenModel.persist()
            // The key is removed after the row is written, so the next getToken for this token
            // goes through the loader instead of the cached copy.
            redis.client.use {
                it.del(redisKey)
            }
        }
    }


}
