/*
 * Drives WxPayService through a WeChat Pay cycle against the configured gateway. bootstrap orders
 * a prepared pay and returns the signed fields a client pays with, and processNotify settles the
 * pay from a signed XML notification. Refunds go out through bootstrap, are followed by
 * queryRefund and are settled by processRefundNotify. Notifications are built here in the
 * gateway's formats, and the checks read each pay back by sn.
 */
package com.ixlanex.base.service

import com.ixlanex.base.BaseTest
import com.ixlanex.base.core.Core
import com.ixlanex.base.exception.BaseException
import com.ixlanex.base.model.money.Pay
import com.ixlanex.base.model.money.PayNotification
import com.github.wxpay.sdk.WXPayConfig
import com.github.wxpay.sdk.WXPayConstants.SignType
import com.github.wxpay.sdk.WXPayUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.mock.web.MockHttpServletRequest
import java.io.FileInputStream
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class WxPayServiceTest : BaseTest() {
    @Autowired
    lateinit var wxPay: WxPayService

    @Autowired
    lateinit var payService: PayService

    @Value("\${wx.app-id}")
    lateinit var appId: String

    @Value("\${wx.merchant-id}")
    lateinit var merchantId: String

    @Value("\${wx.key}")
    lateinit var key: String

    private fun config(key: String = this.key): WXPayConfig =
        wxPay.createConfig(appId, merchantId, key, FileInputStream("stubs/tls/merchant.p12"))

    private fun order() = wxPay.createOrderConfig("Book", "JSAPI", "openid-1", "https://shop.test/notify")

    private fun prepare(targetId: Long = 42, type: Int = Pay.TYPE_IN, money: Long = 1000) =
        payService.prepare(targetId, 1, 5, 2, type, Pay.CHANNEL_WXPAY, money)

    /** A notification as the gateway sends it, signed with the key. */
    private fun notification(fields: Map<String, String>, key: String = this.key) =
        MockHttpServletRequest().apply { setContent(WXPayUtil.generateSignedXml(fields, key, SignType.HMACSHA256).toByteArray()) }

    /** A refund notification as the gateway sends it: unsigned, its fields in req_info, encrypted with the key's md5. */
    private fun refundNotification(fields: Map<String, String>) = MockHttpServletRequest().apply {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The AES key is the lowercase hex MD5 of the merchant key, and only req_info is
        // encrypted; the outer XML carries no sign, so processRefundNotify has no signature to
        // check, only a req_info that must decrypt with the key.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(WXPayUtil.MD5(key).lowercase().toByteArray(), "AES"))
        val info = Base64.getEncoder().encodeToString(cipher.doFinal(WXPayUtil.mapToXml(fields).toByteArray()))
        setContent(WXPayUtil.mapToXml(mapOf("return_code" to "SUCCESS", "appid" to appId, "req_info" to info)).toByteArray())
    }

    /**
     * total_fee 1000 matches the default money that prepare uses here.
     */
    private fun paid(sn: String) = mapOf("return_code" to "SUCCESS", "result_code" to "SUCCESS", "out_trade_no" to sn, "total_fee" to "1000")

    @Test
    fun `a payment is started and its notification sets it SUCCESS`() {
        val pay = prepare()
        val sign = wxPay.bootstrap(config(), pay.sn, order())

        // The key order itself is asserted, so the returned map must keep insertion order.
        assertEquals(listOf("appId", "nonceStr", "package", "signType", "timeStamp", "paySign"), sign.keys.toList())
        assertTrue((sign["package"] as String).startsWith("prepay_id=wx"))
        @Suppress("UNCHECKED_CAST")
        val signed = sign as Map<String, String>
        // paySign must be HMAC-SHA256 with the merchant key over the other five fields, the same
        // rule the notifications here are signed with.
        assertEquals(signed["paySign"], WXPayUtil.generateSignature(signed - "paySign", key, SignType.HMACSHA256))
        val started = Pay.findBySn(pay.sn)!!
        // bootstrap keeps the order it sent, the gateway's answer and the fields it returned under
        // request, response and sign_data.
        assertEquals(pay.sn, (started.getData("request") as Map<*, *>)["out_trade_no"])
        assertEquals("SUCCESS", (started.getData("response") as Map<*, *>)["result_code"])
        assertEquals(sign, started.getData("sign_data"))

        val notified = wxPay.processNotify(config(), notification(paid(pay.sn)))!!

        assertEquals(Pay.STATUS_SUCCESS, Pay.findBySn(pay.sn)!!.status)
        assertEquals(notified.id, Core.Q().findByCol(PayNotification::class.java, "sn", pay.sn)!!.payId)
        assertEquals("订单已支付", assertThrows<BaseException> { wxPay.bootstrap(config(), pay.sn, order()) }.message)
    }

    @Test
    fun `a payment starts by target or by pay, and fails for an unknown pay or a refusal`() {
        val pay = prepare()
        val order = wxPay.createOrderConfig("Book", "attach-1", "JSAPI", "openid-1", "https://shop.test/notify")
        // Starting by target 42, 1 and then by the Pay object both succeed on the same pay while
        // it is still INIT.
        assertNotNull(wxPay.bootstrap(config(), 42, 1, order)["paySign"])
        assertEquals("attach-1", (Pay.findBySn(pay.sn)!!.getData("request") as Map<*, *>)["attach"])
        assertNotNull(wxPay.bootstrap(config(), pay, order())["paySign"])

        assertThrows<BaseException> { wxPay.bootstrap(config(), "no-such-sn", order()) }
        assertThrows<BaseException> { wxPay.bootstrap(config(), 43, 1, order()) }
        val other = prepare(targetId = 44)
        // With the wrong key the gateway answers return_code FAIL; bootstrap throws but still
        // saves that response, and the pay stays INIT.
        assertThrows<BaseException> { wxPay.bootstrap(config("wrong-key"), other.sn, order()) }
        val refused = Pay.findBySn(other.sn)!!
        assertEquals("FAIL", (refused.getData("response") as Map<*, *>)["return_code"])
        assertEquals(Pay.STATUS_INIT, refused.status)
    }

    @Test
    fun `a refund is sent, queried and notified`() {
        val original = prepare()
        wxPay.processNotify(config(), notification(paid(original.sn)))
        // The refund is its own TYPE_OUT pay whose money 400 becomes refund_fee, while 1000 in the
        // refund config is the original's total_fee.
        val refund = prepare(type = Pay.TYPE_OUT, money = 400)

        assertEquals(emptyMap<String, Any>(), wxPay.bootstrap(config(), refund, wxPay.createRefundConfig(original.sn, 1000, "https://shop.test/refund")))
        val request = Pay.findBySn(refund.sn)!!.getData("request") as Map<*, *>
        assertEquals(listOf(original.sn, refund.sn, "400"), listOf(request["out_trade_no"], request["out_refund_no"], request["refund_fee"]))
        assertEquals("https://shop.test/refund", request["notify_url"])

        wxPay.queryRefund(config(), refund)
        val queried = Pay.findBySn(refund.sn)!!
        assertEquals(refund.sn, (queried.getData("query_request") as Map<*, *>)["out_refund_no"])
        // The query is matched by out_refund_no to the refund sent above, and its status comes
        // back under the indexed key refund_status_0.
        assertEquals("PROCESSING", (queried.getData("query_response") as Map<*, *>)["refund_status_0"])

        val fields = mapOf("out_trade_no" to original.sn, "out_refund_no" to refund.sn, "refund_status" to "SUCCESS")
        // The refund pay, not the original, is returned and marked SUCCESS, so the pay is found by
        // out_refund_no in the decrypted fields; without refund_status the call gives null.
        assertEquals(refund.id, wxPay.processRefundNotify(config(), refundNotification(fields))!!.id)
        assertEquals(Pay.STATUS_SUCCESS, Pay.findBySn(refund.sn)!!.status)
        assertNull(wxPay.processRefundNotify(config(), refundNotification(fields - "refund_status")))
    }

    @Test
    fun `a notification with a bad sign or missing fields changes nothing, another return or result code fails the pay`() {
        val pay = prepare()

        // A sign with the wrong key, no out_trade_no, an unknown sn, and a payment notification
        // passed as a refund one must each give null and change nothing.
        assertNull(wxPay.processNotify(config(), notification(paid(pay.sn), "wrong-key")))
        assertNull(wxPay.processNotify(config(), notification(paid(pay.sn) - "out_trade_no")))
        assertNull(wxPay.processNotify(config(), notification(paid("no-such-sn"))))
        assertNull(wxPay.processRefundNotify(config(), notification(paid(pay.sn), "wrong-key")))
        assertEquals(Pay.STATUS_INIT, Pay.findBySn(pay.sn)!!.status)
        assertNull(Core.Q().findByCol(PayNotification::class.java, "sn", pay.sn))

        // Adding a pair to the map replaces that key's value; a FAIL return_code or result_code on
        // an otherwise valid notification sets the pay to FAIL rather than leaving it INIT.
        wxPay.processNotify(config(), notification(paid(pay.sn) + ("return_code" to "FAIL")))
        assertEquals(Pay.STATUS_FAIL, Pay.findBySn(pay.sn)!!.status)
        val unpaid = prepare(targetId = 43)
        wxPay.processNotify(config(), notification(paid(unpaid.sn) + ("result_code" to "FAIL")))
        assertEquals(Pay.STATUS_FAIL, Pay.findBySn(unpaid.sn)!!.status)
    }
}
