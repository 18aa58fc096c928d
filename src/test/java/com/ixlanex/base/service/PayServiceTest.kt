/*
 * Checks that PayService.prepare, the keyed data on a Pay and saveNotification leave the expected
 * rows, always reading them back from storage after save rather than relying on the object in
 * memory.
 */
package com.ixlanex.base.service

import com.ixlanex.base.BaseTest
import com.ixlanex.base.core.Core
import com.ixlanex.base.mapper.PayMapper
import com.ixlanex.base.model.money.Pay
import com.ixlanex.base.model.money.PayNotification
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.text.SimpleDateFormat
import java.util.Date

class PayServiceTest : BaseTest() {
    @Autowired
    lateinit var payService: PayService

    @Autowired
    lateinit var payMapper: PayMapper

    @Test
    fun `a prepared pay is saved with status INIT and an sn of the time and today's counter`() {
        val first = payService.prepare(42, 1, 5, 2, Pay.TYPE_IN, Pay.CHANNEL_WXPAY, 1000)
        val second = payService.prepare(42, 1, 9, 3, 5, 2, Pay.TYPE_IN, Pay.CHANNEL_TFPAY, 2000)

        val today = SimpleDateFormat("yyyyMMdd").format(Date())
        assertEquals(30, first.sn.length)
        // From index 14 the two sns must begin alike but for one character, 1 for the first pay
        // prepared and 2 for the second.
        assertTrue(first.sn.startsWith(today) && first.sn.substring(14).startsWith("618429"), first.sn)
        assertTrue(second.sn.substring(14).startsWith("628429"), second.sn)
        assertEquals(Pay.STATUS_INIT, Pay.findBySn(first.sn)!!.status)
        assertEquals(5, Pay.findBySn(first.sn)!!.userId)
        assertEquals(9, Pay.findBySn(second.sn)!!.userId)
        // Moving first 10 units earlier breaks a tie on createTime, so find on the shared target
        // 42, 1 must give the newer pay.
        first.apply { createTime -= 10 }.save()
        assertEquals(second.id, Pay.find(42, 1)!!.id)
        assertNull(Pay.find(43, 1))
        // Expecting exactly two ids means each test starts with no other pay rows, and comparing
        // with first then second relies on first having the smaller id.
        assertEquals(listOf(first.id, second.id), payMapper.getPayIdList().sorted())
    }

    @Test
    fun `pay data keeps values by key`() {
        val pay = payService.prepare(42, 1, 5, 2, Pay.TYPE_IN, Pay.CHANNEL_WXPAY, 1000)
        pay.setData("request", mapOf("a" to "1"))
        pay.setData("count", 3)
        pay.setData("count", 4)
        pay.save()

        val stored = Pay.findBySn(pay.sn)!!
        assertEquals(mapOf("a" to "1"), stored.getData("request"))
        // The second setData replaced 3, and the Int 4 must come back as an Int after storage.
        assertEquals(4, stored.getData("count"))
        assertNull(stored.getData("none"))
    }

    @Test
    fun `a notification is recorded for its pay`() {
        val pay = payService.prepare(42, 1, 5, 2, Pay.TYPE_IN, Pay.CHANNEL_WXPAY, 1000)
        payService.saveNotification(mapOf("status" to "ok"), pay)

        val notification = Core.Q().findByCol(PayNotification::class.java, "pay_id", pay.id)!!
        assertEquals(pay.sn, notification.sn)
        assertEquals(42, notification.targetId)
        assertEquals("""{"status":"ok"}""", notification.data)
    }
}
