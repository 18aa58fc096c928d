/*
 * Connects the app to WeChat Pay through the WXPay SDK. It sends unified orders and refunds,
 * queries refunds, and handles the asynchronous callbacks. createConfig supplies the credentials.
 * createOrderConfig and createRefundConfig build parameter maps tagged with an internal "_action"
 * key. bootstrap loads a Pay, adds its sn and money to the parameters, calls the SDK, stores the
 * request and response on the Pay and saves it. processNotify and processRefundNotify parse the
 * XML callbacks, set the Pay status, save it and pass the data to PayService.
 */
package com.ixlanex.base.service

import com.ixlanex.base.common.Util
import com.ixlanex.base.core.Core
import com.ixlanex.base.exception.BaseException
import com.ixlanex.base.mapper.PayMapper
import com.ixlanex.base.model.money.Pay
import com.github.wxpay.sdk.WXPay
import com.github.wxpay.sdk.WXPayConfig
import com.github.wxpay.sdk.WXPayConstants
import com.github.wxpay.sdk.WXPayUtil
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.TypeRef

import java.io.InputStream
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import javax.servlet.http.HttpServletRequest

import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.RandomStringUtils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class WxPayService {
    private val logger = LoggerFactory.getLogger(WxPayService::class.java)
    /**
     * These are the "_action" values bootstrap dispatches on; it rejects any other action.
     */
    private val actionUnifiedOrder = "unifiedorder"
    private val actionRefund = "refund"
    private val actionRefundQuery = "refundquery"

    @Autowired
    lateinit var payMapper: PayMapper
    @Autowired
    lateinit var payService: PayService

    /**
     * The returned config hands back the same cert stream on every call and fixes timeouts at 2000
     * ms for connect and 10000 ms for read.
     */
    fun createConfig(appId: String, merchantId: String, key: String, cert: InputStream): WXPayConfig {
        return object: WXPayConfig {
            override fun getAppID(): String {
                return appId
            }

            override fun getMchID(): String {
                return merchantId
            }

            override fun getKey(): String {
                return key
            }

            override fun getCertStream(): InputStream {
                return cert
            }

            override fun getHttpConnectTimeoutMs(): Int {
                return 2000
            }

            override fun getHttpReadTimeoutMs(): Int {
                return 10000
            }
        }
    }

    /**
     * bootstrap strips "_action" before sending and adds out_trade_no and total_fee from the Pay,
     * so callers should not set them here.
     */
    fun createOrderConfig(name: String, tradeType: String, openId: String, notifyUrl: String): Map<String, String> {
        val data: MutableMap<String, String> = LinkedHashMap()
        data.put("_action", actionUnifiedOrder)
        data.put("body", name)
        data.put("trade_type", tradeType)
        data.put("openid", openId)
        data.put("notify_url", notifyUrl)

        return data
    }

    /**
     * This is the same as the overload above but also sends an attach field.
     */
    fun createOrderConfig(name: String, attach: String, tradeType: String, openId: String, notifyUrl: String): Map<String, String> {
        val data: MutableMap<String, String> = LinkedHashMap()
        data.put("_action", actionUnifiedOrder)
        data.put("body", name)
        data.put("attach", attach)
        data.put("trade_type", tradeType)
        data.put("openid", openId)
        data.put("notify_url", notifyUrl)

        return data
    }

    /**
     * Here out_trade_no names the original payment and total_fee is its total; bootstrap adds
     * out_refund_no and refund_fee from the refund Pay. For example, a refund Pay with money 300
     * against targetSN with totalMoney 1000 sends total_fee "1000" and refund_fee "300".
     */
    fun createRefundConfig(targetSN: String, totalMoney: Int, notifyUrl: String): Map<String, String> {
        val data: MutableMap<String, String> = LinkedHashMap()
        data.put("_action", actionRefund)
        data.put("out_trade_no", targetSN)
        data.put("total_fee", totalMoney.toString())
        data.put("notify_url", notifyUrl)

        return data
    }

    /**
     * This throws BaseException(-1) when no Pay row has the given sn.
     */
    fun bootstrap(config: WXPayConfig, sn: String, orderConfig: Map<String, String>): Map<String, Any> {
        val pay = Core.Q().findByCol(Pay::class.java, "sn", sn)
                ?: throw BaseException(-1, "bootstrap wx pay fail: pay not exists by sn: $sn")
        return bootstrap(config, pay, orderConfig)
    }

    /**
     * The raw row from payMapper is converted to a Pay, and a null conversion result is reported
     * as a missing pay.
     */
    fun bootstrap(config: WXPayConfig, targetId: Long, targetType: Int, orderConfig: Map<String, String>): Map<String, Any> {
        val map = payMapper.getRawPay(targetId, targetType)
        val pay = Core.M().convertMapToModel(map, Pay::class.java)
                ?: throw BaseException(-1, "bootstrap wx pay fail: pay not exists by target_id: $targetId, target_type: $targetType")
        return bootstrap(config, pay, orderConfig)
    }

    /**
     * A Pay whose status is at or above STATUS_SUCCESS is refused, so a paid order cannot be
     * bootstrapped again.
     */
    fun bootstrap(config: WXPayConfig, pay: Pay, orderConfig: Map<String, String>): Map<String, Any> {
        if (pay.status >= Pay.STATUS_SUCCESS) {
            throw BaseException(-1, "订单已支付")
        }
        // orderConfig must contain "_action"; if it is missing, the cast of null fails with an
        // exception before any request is sent.
        val action = orderConfig["_action"] as String
        // Working on a copy keeps the caller's map unchanged and lets "_action" be removed so it
        // never reaches WeChat.
        val order = HashMap<String, String>()
        order.putAll(orderConfig)
        order.remove("_action")

        if (action == actionUnifiedOrder) {
            order.put("out_trade_no", pay.sn)
            order.put("total_fee", pay.money.toString())
        } else if (action == actionRefund) {
            order.put("out_refund_no", pay.sn)
            order.put("refund_fee", pay.money.toString())
        }

        // HMAC-SHA256 is used here and also in processUnifiedOrderResponse and processNotify, so
        // all signatures are made and checked with one scheme.
        val wxPay = WXPay(config, WXPayConstants.SignType.HMACSHA256)
        val response = if (action == actionUnifiedOrder) {
            wxPay.unifiedOrder(order)
        } else if (action == actionRefund) {
            wxPay.refund(order)
        } else {
            throw BaseException(-1, "动作类型不支持")
        }
        logger.info("bootstrap response: {}", response)

        // The SDK response is a map, and JsonPath reads it directly; result_code is null if the
        // field is absent, which falls into the failure branch.
        val ctx = JsonPath.parse(response)
        val resultCode = Util.readValue(ctx, "$.result_code", object: TypeRef<String>(){})

        // The request and response are recorded before branching, and every branch saves the Pay,
        // so a failed call is still persisted before the exception is thrown.
        pay.setData("request", order)
        pay.setData("response", response)

        return if (resultCode == "SUCCESS") {
            if (action == actionUnifiedOrder) {
                val data = processUnifiedOrderResponse(config, ctx)
                pay.setData("sign_data", data)
                pay.save()

                data
            } else {
                pay.save()
                mapOf()
            }
        } else {
            pay.save()
            // The thrown message is err_code_des when present, otherwise "bootstrap fail".
            val errCodeRes = Util.readValue(ctx, "$.err_code_des", String::class.java)
            throw BaseException(-1, errCodeRes ?: "bootstrap fail")
        }
    }

    /**
     * This queries by out_refund_no = pay.sn and only records the exchange; the Pay status is left
     * untouched.
     */
    fun queryRefund(config: WXPayConfig, pay: Pay) {
        val order = HashMap<String, String>()
        order.put("out_refund_no", pay.sn)

        val wxPay = WXPay(config, WXPayConstants.SignType.HMACSHA256)
        val response = wxPay.refundQuery(order)

        logger.info("query refund response: {}", response)

        pay.setData("query_request", order)
        pay.setData("query_response", response)
        pay.save()
    }

    /**
     * This builds the parameter set a client uses to start the payment. paySign is computed over
     * the five entries before it is added, so it must stay last. For prepay_id "abc", package
     * becomes "prepay_id=abc".
     */
    private fun processUnifiedOrderResponse(config: WXPayConfig, ctx: DocumentContext): Map<String, String> {
        val prepayId = Util.readValue(ctx, "$.prepay_id", object: TypeRef<String>(){})

        val data: MutableMap<String, String> = LinkedHashMap()
        data["appId"] = config.appID
        data["nonceStr"] = RandomStringUtils.randomAlphanumeric(16)
        data["package"] = "prepay_id=$prepayId"
        data["signType"] = "HMAC-SHA256"
        data["timeStamp"] = Util.time().toString()

        logger.info("pre-sign data: {}", Util.jsonEncode(data))

        data["paySign"] = WXPayUtil.generateSignature(data, config.key, WXPayConstants.SignType.HMACSHA256)
        logger.info("signed-data: {}", data)

        return data
    }

    /**
     * The whole body is read as UTF-8 XML. The method returns null for an empty body, a bad
     * signature, missing return_code or out_trade_no, or an unknown sn; otherwise it returns the
     * updated Pay.
     */
    fun processNotify(config: WXPayConfig, request: HttpServletRequest): Pay? {
        val rawContent = IOUtils.toString(request.inputStream, "UTF-8")
        val data = WXPayUtil.xmlToMap(rawContent)
        logger.info("wx notify: {} / {}", rawContent, Util.jsonEncode(data))

        if (data.isEmpty()) {
            return null
        }

        // The signature is checked before any field is trusted, using the same key and HMAC-SHA256
        // as the requests.
        if (!WXPayUtil.isSignatureValid(data, config.key, WXPayConstants.SignType.HMACSHA256)) {
            logger.info("wx notify sign invalid")
            return null
        }

        if (!data.containsKey("return_code") || !data.containsKey("out_trade_no")) {
            logger.info("wx notify data invalid")
            return null
        }

        val code = data["return_code"] as String
        val sn = data["out_trade_no"] as String
        val pay = Pay.findBySn(sn)
        if (pay == null) {
            logger.info("can not find pay: $sn")
            return null
        } else {
            pay.setData("notify", data)

            // Any return_code or result_code other than "SUCCESS", including an unknown one, marks
            // the pay as failed.
            when (code) {
                "SUCCESS" -> pay.status = if (data["result_code"] == "SUCCESS") Pay.STATUS_SUCCESS else Pay.STATUS_FAIL
                else -> pay.status = Pay.STATUS_FAIL
            }

            // The Pay is saved before PayService records the notification, so the stored status is
            // updated first.
            pay.save()

            payService.saveNotification(data, pay)
        }

        return pay
    }

    /**
     * This follows processNotify, but the sn and status come from the decrypted req_info rather
     * than from the outer XML.
     */
    fun processRefundNotify(config: WXPayConfig, request: HttpServletRequest): Pay? {
        val rawContent = IOUtils.toString(request.inputStream, "UTF-8")
        val data = WXPayUtil.xmlToMap(rawContent)
        logger.info("wx notify: {} / {}", rawContent, Util.jsonEncode(data))

        if (data.isEmpty()) {
            return null
        }

        // Refund notifications carry no sign: their fields come in req_info, AES-256-ECB encrypted
        // with the lowercase md5 of the key.
        if (!data.containsKey("req_info")) {
            logger.info("wx notify data invalid")
            return null
        }
        // The 32-character hex md5 string is used as raw bytes, giving a 256-bit key; a wrong key
        // or corrupt req_info makes doFinal throw instead of returning null.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(WXPayUtil.MD5(config.key).lowercase().toByteArray(), "AES"))
        val info = WXPayUtil.xmlToMap(String(cipher.doFinal(Base64.getDecoder().decode(data["req_info"])), Charsets.UTF_8))

        if (!info.containsKey("refund_status") || !info.containsKey("out_refund_no")) {
            logger.info("wx notify data invalid")
            return null
        }

        // A refund_status of exactly "SUCCESS" marks the Pay successful; any other value, or a
        // different case, marks it failed.
        val code = info["refund_status"] as String
        val sn = info["out_refund_no"] as String
        val pay = Pay.findBySn(sn)
        if (pay == null) {
            logger.info("can not find pay: $sn")
            return null
        } else {
            pay.setData("notify", info)

            when (code) {
                "SUCCESS" -> pay.status = Pay.STATUS_SUCCESS
                else -> pay.status = Pay.STATUS_FAIL
            }

            pay.save()

            // PayService receives the decrypted info, not the outer envelope.
            payService.saveNotification(info, pay)
        }

        return pay
    }
}
