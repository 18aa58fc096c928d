/*
 * Checks the library's shared pieces against the live services: how controllers read the request's
 * user context, a model's save path, the JSON of a model diff, exception codes, and the mapping of
 * SQL failures to Spring exceptions.
 */
package com.ixlanex.base

import com.ixlanex.base.common.ModelDiff
import com.ixlanex.base.common.Util
import com.ixlanex.base.core.Core
import com.ixlanex.base.core.UserContext
import com.ixlanex.base.exception.AuthFailException
import com.ixlanex.base.exception.BaseException
import com.ixlanex.base.exception.ExistsException
import com.ixlanex.base.exception.InvalidConfigurationException
import com.ixlanex.base.exception.LoginFailException
import com.ixlanex.base.exception.NotAllowedException
import com.ixlanex.base.exception.NotExistsException
import com.ixlanex.base.exception.ParamNotSetException
import com.ixlanex.base.exception.WrongParamException
import com.ixlanex.base.model.money.Money
import com.ixlanex.base.model.security.Authority
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.BadSqlGrammarException
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.setup.MockMvcBuilders
import org.springframework.web.context.WebApplicationContext

class CommonTest : BaseTest() {
    @Autowired
    lateinit var context: WebApplicationContext

    @Test
    fun `a controller reads the request's user context`() {
        // MockMvc is built on the running context, so the test controller and its request handling
        // are the real ones.
        val mvc = MockMvcBuilders.webAppContextSetup(context).build()

        mvc.perform(get("/user-id").requestAttr("user_context", UserContext(7, 1))).andExpect(content().string("7"))
        mvc.perform(get("/user-id")).andExpect(content().string("none"))
        // Only an attribute that is a UserContext counts; a plain string under the same name reads
        // as no user.
        mvc.perform(get("/user-id").requestAttr("user_context", "7")).andExpect(content().string("none"))
    }

    @Test
    fun `money records save and load like every model`() {
        val money = Money().apply { type = Money.TYPE_INCOME; userId = 7; payId = 3; money = 1500; data = "{}" }
        // Id 0 makes save insert the row and write the generated id back into money.id.
        money.save()
        val created = Core.Q().findById(Money::class.java, money.id)!!
        // Both times are stamped on insert; update_time may equal create_time within the same
        // second.
        assertTrue(money.id > 0 && created.createTime > 0 && created.updateTime >= created.createTime)
        assertEquals(1500, created.money)

        // Both stamps are set to 1 to show which ones save overwrites: on an existing row,
        // beforeSave stamps only update_time.
        created.apply { status = Money.STATUS_PENDING; createTime = 1; updateTime = 1 }.save()
        val updated = Core.Q().findById(Money::class.java, money.id)!!
        assertEquals(Money.STATUS_PENDING, updated.status)
        // create_time keeps the value set on the model.
        assertEquals(1, updated.createTime)
        assertTrue(updated.updateTime > 1)
    }

    @Test
    fun `a model diff writes as old and new`() {
        assertEquals("""{"old":1,"new":"a"}""", Util.jsonEncode(ModelDiff(1, "a")))
        // Nulls are written out, not left out.
        assertEquals("""{"old":null,"new":null}""", Util.jsonEncode(ModelDiff(null, null)))
    }

    @Test
    fun `each exception carries its code and default message`() {
        // Each triple is an exception, its expected code and its expected message; the exceptions
        // built without arguments carry a fixed default message.
        listOf<Triple<BaseException, Int, String>>(
            Triple(ParamNotSetException("p"), 1, "p"),
            Triple(AuthFailException(), 2, "auth fail"),
            Triple(LoginFailException(), 3, "login fail"),
            Triple(WrongParamException("w"), 4, "w"),
            Triple(NotExistsException(), 5, "not exists"),
            Triple(ExistsException(), 6, "exists"),
            Triple(NotAllowedException(), 7, "not allowed"),
            Triple(InvalidConfigurationException("c"), -3, "c"),
        ).forEach { (exception, code, message) ->
            assertEquals(code, exception.code)
            assertEquals(message, exception.message)
        }
    }

    @Test
    fun `a failing statement surfaces as Spring's DataAccessException`() {
        // The unknown column reaches MariaDB and fails there, and the jOOQ listener turns the
        // error into BadSqlGrammarException.
        assertThrows<BadSqlGrammarException> { Core.Q().findByCol(Authority::class.java, "no_such_column", 1) }
    }
}
