/*
 * Drives TFPayService against the gateway set by the tf properties. bootstrap starts a prepared
 * pay and saves what it sent as the pay's request data, and processNotify settles the pay from a
 * request built here as the gateway would post it. Each test prepares its own pays and reads them
 * back by sn, so the assertions see stored values.
 */
package com.ixlanex.base.service

import com.ixlanex.base.BaseTest
import com.ixlanex.base.core.Core
import com.ixlanex.base.exception.BaseException
import com.ixlanex.base.model.money.Pay
import com.ixlanex.base.model.money.PayNotification
import org.apache.commons.codec.digest.DigestUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.mock.web.MockHttpServletRequest

class TFPayServiceTest : BaseTest() {
    @Autowired
    lateinit var tfPay: TFPayService

    @Autowired
    lateinit var payService: PayService

    @Value("\${tf.app-id}")
    lateinit var appId: String

    @Value("\${tf.app-ak}")
    lateinit var appAK: String

    @Value("\${tf.app-sk}")
    lateinit var appSK: String

    private fun config(appSK: String = this.appSK) = tfPay.createConfig(appId, appAK, appSK, "acct-1")

    private fun order() = tfPay.createPreOrderConfig("acct-1", "Book", "01", "pc", "https://shop.test/notify")

    /**
     * Money 1050 is sent as 10.5, so money is kept in hundredths of the amount sent.
     */
    private fun prepare(targetId: Long = 42, type: Int = Pay.TYPE_IN) =
        payService.prepare(targetId, 1, 5, 2, type, Pay.CHANNEL_TFPAY, 1050)

    private fun request(pay: Pay) = Pay.findBySn(pay.sn)!!.getData("request") as Map<*, *>

    /** A notification as the gateway posts it, signed with the app secret. */
    private fun notification(fields: Map<String, String>, appSK: String = this.appSK) = MockHttpServletRequest().apply {
        (fields + ("tf_sign" to tfPay.sign(fields + ("dog_sk" to appSK)))).forEach { (k, v) -> addParameter(k, v) }
    }

    @Test
    fun `a payment is started and its notification sets it SUCCESS`() {
        val pay = prepare()
        val answer = tfPay.bootstrap(config(), pay.sn, order())

        assertTrue((answer["pay_url"] as String).contains("businessnumber=${pay.sn}&amount=10.5"), answer.toString())
        assertEquals(answer["pay_url"], request(pay)["pay_url"])
        assertEquals("10.5", request(pay)["transactionamount"])

        // The sign covers the fields plus dog_sk set to the app secret, which is never posted
        // itself; with status 成功 the pay becomes SUCCESS.
        val notified = tfPay.processNotify(config(), notification(mapOf("businessnumber" to pay.sn, "status" to "成功")))!!

        assertEquals(Pay.STATUS_SUCCESS, Pay.findBySn(pay.sn)!!.status)
        assertEquals(notified.id, Core.Q().findByCol(PayNotification::class.java, "sn", pay.sn)!!.payId)
        // Once the pay is SUCCESS, starting it again throws.
        assertEquals("订单已支付", assertThrows<BaseException> { tfPay.bootstrap(config(), notified, order()) }.message)
    }

    @Test
    fun `a payment starts by target, and fails for an unknown pay or the gateway's error`() {
        val pay = prepare()
        // Starting by target 42, 1 makes the service pick the pay prepared for that target.
        tfPay.bootstrap(config(), 42, 1, order())
        assertEquals(pay.sn, request(pay)["businessnumber"])

        assertThrows<BaseException> { tfPay.bootstrap(config(), "no-such-sn", order()) }
        assertThrows<BaseException> { tfPay.bootstrap(config(), 43, 1, order()) }
        // With the wrong secret the gateway answers a sign error, and bootstrap throws with the
        // gateway's msg as its message.
        assertEquals("签名错误", assertThrows<BaseException> { tfPay.bootstrap(config("wrong-secret"), pay, order()) }.message)
    }

    @Test
    fun `the other orders go through bootstrap, a refund swapping its numbers`() {
        val original = prepare()
        val transfer = prepare(targetId = 43, type = Pay.TYPE_OUT)
        listOf(
            tfPay.createPayToBankConfig("acct-1", "Pay out", "6222", "Li", "1", "Bank", "Zhejiang", "Hangzhou", "Branch", "https://shop.test/n"),
            tfPay.createPayForCustomerConfig("acct-1", "Pay out", "6222", "Li", "1", "Bank", "Zhejiang", "Hangzhou", "Branch", "https://shop.test/n"),
            tfPay.createGetBalanceConfig("acct-1"),
        ).forEach {
            // The transfer pay is reused, so each call's saved request replaces the last one and
            // the service_id checked is the current config's.
            assertEquals(emptyMap<String, Any>(), tfPay.bootstrap(config(), transfer, it))
            assertEquals(it["service_id"], request(transfer)["service_id"])
        }

        val refund = prepare(targetId = 44, type = Pay.TYPE_OUT)
        tfPay.bootstrap(config(), refund, tfPay.createRefundConfig("acct-1", original.sn, 550, "https://shop.test/n"))
        // businessnumber carries the refunded pay's sn and refundbusinessnumber the refund pay's
        // own; the amount is the config's 550 sent as 5.5, not the pay's 1050.
        assertEquals(listOf(original.sn, refund.sn, "5.5"),
            listOf(request(refund)["businessnumber"], request(refund)["refundbusinessnumber"], request(refund)["refundamount"]))
        assertEquals("https://shop.test/n", request(refund)["backurl"])
    }

    @Test
    fun `a notification with a bad sign or missing fields gives null`() {
        val pay = prepare()
        val fields = mapOf("businessnumber" to pay.sn, "status" to "成功")

        // The four cases, in order, are a sign made with the wrong secret, a valid sign over
        // fields lacking status, no tf_sign at all, and no parameters; none of them may change the
        // pay or record a notification.
        assertNull(tfPay.processNotify(config(), notification(fields, "wrong-secret")))
        assertNull(tfPay.processNotify(config(), notification(fields - "status")))
        assertNull(tfPay.processNotify(config(), MockHttpServletRequest().apply { fields.forEach { (k, v) -> addParameter(k, v) } }))
        assertNull(tfPay.processNotify(config(), MockHttpServletRequest()))
        assertEquals(Pay.STATUS_INIT, Pay.findBySn(pay.sn)!!.status)
        assertNull(Core.Q().findByCol(PayNotification::class.java, "sn", pay.sn))
    }

    @Test
    fun `sign joins values by descending key, leaving out tf_ignore and the ignorable keys it names`() {
        fun md5(text: String) = DigestUtils.md5Hex(text).uppercase()

        // The keys descend as tf_ignore, b, appid, a; tf_ignore is never joined, and appid, which
        // is both named and ignorable, drops out, leaving 21.
        assertEquals(md5("21"), tfPay.sign(mapOf("a" to "1", "b" to "2", "appid" to "x", "tf_ignore" to "appid")))
        // b is named but not ignorable, so it stays, just as when no tf_ignore is given.
        assertEquals(md5("2x1"), tfPay.sign(mapOf("a" to "1", "b" to "2", "appid" to "x", "tf_ignore" to "b")))
        assertEquals(md5("2x1"), tfPay.sign(mapOf("a" to "1", "b" to "2", "appid" to "x")))
    }
}
