/*
 * Builds, signs and sends requests to the payment gateway and checks its signed notifications. The
 * create*Config methods each return a small ordered map of service-specific fields. bootstrap
 * merges that map with common fields and the Pay's amount, signs it with the app key and posts it
 * as a form. On a "success" result it stores the sent request in the Pay and returns any pay URL.
 * processNotify runs the same sign() over the callback parameters to check them, then updates the
 * matching Pay and passes the data to PayService.
 */
package com.ixlanex.base.service

import com.ixlanex.base.common.Util
import com.ixlanex.base.core.Core
import com.ixlanex.base.exception.BaseException
import com.ixlanex.base.mapper.PayMapper
import com.ixlanex.base.model.money.Pay
import com.google.common.base.Splitter
import com.jayway.jsonpath.JsonPath
import org.apache.commons.codec.binary.Hex
import org.apache.commons.io.IOUtils
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.client.LaxRedirectStrategy
import org.apache.http.message.BasicNameValuePair
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import javax.servlet.http.HttpServletRequest
import kotlin.experimental.and

@Component
class TFPayService {

    private val logger = LoggerFactory.getLogger(TFPayService::class.java)

    /** 签名及请求编码 */
    private val charset = Charset.forName("UTF-8")

    /** 签名key */
    data class Config(val appId: String, val appAK: String, val appSK: String, val account: String)

    /** 可通过 tf_ignore 排除签名的key */
    private val ignoreKeys = listOf("dog_ak", "appid", "dog_sk", "tf_sign", "dog_key", "tf_timestamp", "dog_value")

    /**
     * bootstrap appends "/?service_id=<id>" to this, so the service id travels in the query string
     * as well as in the form body.
     */
    final val endpoint = "https://openapi.tf56.com/service/api"

    final val signType = "md5"

    /**
     * bootstrap compares the map's service_id with these constants to choose the refund field swap
     * and the way it reads the response.
     */
    final val serviceIdCashierPreOrder = "tf56pay.cashier.preOrder"//单笔下单请求
    final val serviceIdCashierPayToBank = "tf56pay.cashier.payToBank"//单笔转账申请
    final val serviceIdCashierRefund = "tf56pay.cashier.orderRefund"//单笔退款申请

    final val serviceIdGetBalance = "tf56pay.enterprise.queryEnterpriseAccountBanlance"//余额查询
    final val serviceIdPayForCustomer = "tf56enterprise.enterprise.payForCustomer" //委托提现


    @Autowired
    lateinit var payMapper: PayMapper

    @Autowired
    lateinit var payService: PayService

    fun createConfig(appId: String, appAK: String, appSK: String, toAccount: String): Config {
        return Config(appId, appAK, appSK, toAccount)
    }

    /**
     * LinkedHashMap keeps insertion order, but sign() sorts keys itself, so the order here has no
     * effect on the signature.
     */
    fun createPreOrderConfig(toAccount: String, name: String, type: String, scene: String, notifyUrl: String): Map<String, String> {
        val data = LinkedHashMap<String, String>()

        data.put("service_id", this.serviceIdCashierPreOrder)
        data.put("toaccountnumber", toAccount)
        data.put("subject", name)//货物描述，货物名称
        data.put("backurl", notifyUrl)
        data.put("fronturl", notifyUrl)
        data.put("businesstype", type)
        data.put("kind", scene) //场景值

        return data
    }


    fun createPayToBankConfig(
        fromAccount: String,
        name: String,
        bankCardNo: String,
        bankCardName: String,
        bankCardType: String,
        bankName: String,
        province: String,
        city: String,
        branch: String,
        notifyUrl: String
    ): Map<String, String> {

        val data = LinkedHashMap<String, String>()

        data.put("service_id", this.serviceIdCashierPayToBank)
        data.put("fromaccountnumber", fromAccount) //转账方
        data.put("subject", name) // 货物描述，货物名称
        data.put("bankcardnumber", bankCardNo) //银行卡号
        data.put("bankcardname", bankCardName) //银行卡号的姓名
        data.put("bankcardtype", bankCardType) //银行卡类型
        data.put("bankname", bankName)
        data.put("province", province)
        data.put("city", city)
        data.put("branchbankname", branch)
        data.put("backurl", notifyUrl)

        return data
    }

    /**
     * Same fields as createPayToBankConfig, plus a fixed bankaccounttype and the
     * delegated-withdrawal service id.
     */
    fun createPayForCustomerConfig(
        fromAccount: String,
        name: String,
        bankCardNo: String,
        bankCardName: String,
        bankCardType: String,
        bankName: String,
        province: String,
        city: String,
        branch: String,
        notifyUrl: String
    ): Map<String, String> {

        val data = LinkedHashMap<String, String>()

        data.put("service_id", this.serviceIdPayForCustomer) //委托提现
        data.put("fromaccountnumber", fromAccount) //转账方
        data.put("subject", name) // 货物描述，货物名称
        data.put("bankcardnumber", bankCardNo) //银行卡号
        data.put("bankcardname", bankCardName) //银行卡号的姓名
        data.put("bankcardtype", bankCardType) //银行卡类型
        data.put("bankaccounttype", "储蓄卡")
        data.put("bankname", bankName)
        data.put("province", province)
        data.put("city", city)
        data.put("branchbankname", branch)
        data.put("backurl", notifyUrl)
        return data
    }

    fun createGetBalanceConfig(account: String): Map<String, String> {

        val data = LinkedHashMap<String, String>()

        data.put("service_id", this.serviceIdGetBalance)
        data.put("accountnumber", account)

        return data
    }


    fun createRefundConfig(account: String, targetOrderSN: String, money: Long, notifyUrl: String): Map<String, String> {

        val data = LinkedHashMap<String, String>()

        data.put("service_id", this.serviceIdCashierRefund)
        data.put("toaccountnumber", account)
        data.put("refundbusinessnumber", targetOrderSN)
        // Converts cents to yuan through a Double, e.g. 550 gives "5.5" and 100 gives "1.0".
        data.put("refundamount", (money.toDouble() / 100).toString())//退款金额，元为单位，例 5.5 代表 5 块 5 毛钱
        data.put("backurl", notifyUrl)

        return data
    }

    /**
     * Looks up the Pay by its sn and delegates to the Pay overload; no match throws BaseException.
     */
    fun bootstrap(config: Config, sn: String, orderConfig: Map<String, String>): Map<String, Any> {

        val pay = Core.Q().findByCol(Pay::class.java, "sn", sn)

        if (pay != null) {
            return bootstrap(config, pay, orderConfig)
        }

        throw BaseException(-1, "bootstrap wx pay fail: pay not exists by sn: $sn")
    }

    /**
     * Loads the raw pay row by target id and type and converts it to a Pay; a null result throws
     * rather than sending a request.
     */
    fun bootstrap(config: Config, targetId: Long, targetType: Int, orderConfig: Map<String, String>): Map<String, Any> {

        val map = this.payMapper.getRawPay(targetId, targetType)

        val pay = Core.M().convertMapToModel(map, Pay::class.java)

        if (pay != null) {
            return bootstrap(config, pay, orderConfig)
        }

        throw BaseException(
            -1,
            "bootstrap wx pay fail: pay not exists by target_id: $targetId, target_type: $targetType"
        )
    }


    fun bootstrap(config: Config, pay: Pay, orderConfig: Map<String, String>): Map<String, Any> {

        // Any status at or above STATUS_SUCCESS is rejected, so a paid order can't be started
        // again.
        if (pay.status >= Pay.STATUS_SUCCESS) {
            throw BaseException(-1, "订单已支付")
        }

        val timeStamp = Util.timeFormat(Util.time(), "yyyyMMddHHmmss")

        // pay.money is in cents; 1234 becomes "12.34" and is sent as both billamount and
        // transactionamount.
        val money = (pay.money.toDouble() / 100).toString()

        // orderConfig must contain service_id; if it is missing, the cast to String throws before
        // any request is built.
        val serviceId = orderConfig["service_id"] as String

        val order = HashMap<String, Any>()

        order.put("appid", config.appId) //第三方平台分配的账号
        order.put("tf_timestamp", timeStamp)
        order.put("sign_type", signType.toUpperCase())

        order.put("terminal", "PC")
        order.put("businessnumber", pay.sn)
        order.put("billamount", money)
        order.put("transactionamount", money) //交易金额，元为单位
        order.put("clientip", "127.0.0.1")

        // Added after the common fields, so any key in orderConfig with the same name replaces the
        // default value.
        order.putAll(orderConfig)

        // 仅参与签名，签名后移除，不随请求发送
        order.put("dog_sk", config.appSK)

        // For refunds, businessnumber becomes the original order's SN and refundbusinessnumber
        // becomes this Pay's sn. This swap runs after putAll, so it overrides the values that
        // orderConfig supplied.
        if (serviceId == serviceIdCashierRefund) {
            val targetSN = orderConfig["refundbusinessnumber"] as String
            order.put("businessnumber", targetSN) //业务单号
            order.put("refundbusinessnumber", pay.sn) //退款交易业务单号
        }

        // The signature covers every field in the map, dog_sk included. The removal below must
        // come after it so the key is signed but not posted.
        order.put("tf_sign", this.sign(order))

        order.remove("dog_sk")

        val url = "${this.endpoint}/?service_id=$serviceId"

        val response = this.doHttpPostRequest(url, order)

        logger.info("request pay: {}", response)

        if (response == null) {
            throw BaseException(-1, "生成支付请求失败")
        }

        // The raw response is added only after the post, so it is saved with the request data but
        // never sent or signed.
        order["request_response"] = response

        val ctx = JsonPath.parse(response)

        val result = Util.readValue(ctx, "$.result", String::class.java)

        if (result == "success") {

            val data = LinkedHashMap<String, String>()
            when (serviceId) {
                serviceIdCashierPreOrder -> {
                    // Only the pre-order service reads payurl; if it is absent, !! throws. Other
                    // services return an empty map.
                    val payUrl = Util.readValue(ctx, "$.data.payurl", String::class.java)!!
                    order["pay_url"] = payUrl
                    data.put("pay_url", payUrl)
                }

                serviceIdPayForCustomer -> {

                }
            }

            // The Pay is saved only on success; on failure the gateway's msg, or a default text,
            // is thrown and nothing is stored.
            pay.setData("request", order)
            pay.save()

            return data
        }

        val message = Util.readValue(ctx, "$.msg", String::class.java)

        throw BaseException(-1, message ?: "生成支付请求失败")
    }


    /**
     * Returns null for empty or incomplete parameters, a bad signature or an unknown sn; otherwise
     * it returns the saved Pay.
     */
    fun processNotify(config: Config, request: HttpServletRequest): Pay? {

        val data = LinkedHashMap<String, String>()

        // Repeated parameters are joined with commas, e.g. a=1&a=2 becomes "1,2", and that joined
        // text is what gets signed.
        request.parameterMap.forEach { key, value -> data.put(key, value.joinToString(",")) }

        logger.info("tf pay notify: {}", Util.jsonEncode(data))

        if (data.isEmpty()) {
            return null
        }

        if (!data.containsKey("status") || !data.containsKey("businessnumber")) {
            logger.info("tf pay notify data invalid")
            return null
        }

        if (!this.verifyNotifySign(config, data)) {
            logger.info("tf pay notify sign invalid")
            return null
        }

        val status = data["status"] as String
        val sn = data["businessnumber"] as String
        val pay = Pay.findBySn(sn)

        if (pay == null) {
            logger.info("can not find pay: $sn")
            return null
        }

        pay.setData("notify", data)

        // Only the exact value "成功" marks the Pay successful. Any other status leaves its status
        // unchanged, but the notify data is still saved and forwarded.
        when (status) {
            "成功" -> pay.status = Pay.STATUS_SUCCESS
        }

        pay.save()
        payService.saveNotification(data, pay)

        return pay
    }

    private fun verifyNotifySign(config: Config, data: Map<String, String>): Boolean {
        val received = data["tf_sign"]
        if (received.isNullOrEmpty()) {
            return false
        }

        // Recomputes the signature the same way bootstrap does: tf_sign is removed and the app key
        // is added as dog_sk.
        val signData = HashMap<String, Any>(data)
        signData.remove("tf_sign")
        signData.put("dog_sk", config.appSK)

        val expected = this.sign(signData)

        // sign() returns upper case, so the received signature is upper-cased and a lower-case hex
        // signature still matches.
        return MessageDigest.isEqual(
            expected.toByteArray(charset!!),
            received.toUpperCase().toByteArray(charset)
        )
    }

    private fun doHttpPostRequest(url: String, data: Map<String, Any>): String? {

        val kvs = ArrayList<BasicNameValuePair>()
        for (entry in data) {
            // Every value must be a String or null; any other type makes this cast throw.
            kvs.add(BasicNameValuePair(entry.key, entry.value as String?))
        }
        logger.info("{}", Util.jsonEncode(data))

        // A new client is built for each call and closed by use below. LaxRedirectStrategy also
        // follows redirects on POST responses.
        val httpclient = HttpClients.custom().setRedirectStrategy(LaxRedirectStrategy()).build()
        val httpPost = HttpPost(url)

        val entity = UrlEncodedFormEntity(kvs, charset!!)
        entity.setContentType("application/x-www-form-urlencoded;charset=utf-8")

        httpPost.entity = entity

        // Returns the body decoded as UTF-8, or null when the response has no entity; bootstrap
        // turns that null into an exception.
        httpclient.use { httpclient.execute(httpPost).use { response ->
            if (response.entity == null) {
                return null
            }

            return IOUtils.toString(response.entity.content, charset)
        } }
    }


    /**
     * Signature is the uppercase hex MD5 of all non-skipped values joined with no separator, taken
     * in descending key order. Keys themselves are not included, and a null value appends "null".
     */
    fun sign(map: Map<String, *>): String {

        val ignoreList = ArrayList<String>()
        if (map["tf_ignore"] != null) {
            for (element in Splitter.on(",").trimResults().omitEmptyStrings().split(map["tf_ignore"].toString())) {
                ignoreList.add(element)
            }
        }

        val keyList = ArrayList(map.keys)
        Collections.sort(keyList)

        // 按key降序拼接各值
        val sb = StringBuilder()
        // Keys are sorted ascending and walked backwards, e.g. {a=1, b=2, c=3} is joined as "321".
        for (i in keyList.indices.reversed()) {

            val key = keyList[i]

            // The tf_ignore key is skipped in any letter case. A listed key is skipped only if it
            // is also in ignoreKeys, because the && binds tighter than the ||.
            if (key.equals("tf_ignore", ignoreCase = true) || ignoreList.contains(key) && ignoreKeys.contains(key)) {
                continue
            }
            sb.append(map[key])
        }

        val content = sb.toString()
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(content.toByteArray(charset!!))
        // Digesting an empty array after update() adds nothing, so the result is the MD5 of
        // content alone.
        val temp = md5.digest("".toByteArray(charset))

        val result = StringBuffer()
        for (i in temp.indices) {
            val bs = ByteArray(1)
            // Masking with 0xff leaves the byte unchanged, and each byte becomes two hex
            // characters, giving 32 in all.
            bs[0] = temp[i] and 0xff.toByte()
            result.append(Hex.encodeHexString(bs))
        }

        return result.toString().toUpperCase()
    }


}
