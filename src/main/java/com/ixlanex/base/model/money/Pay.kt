/*
 * Models a row of the pay table and builds its serial number on the first save. beforeSave fills
 * an empty sn on a new record through makeSn, which joins the current time, a counter kept in
 * Redis, the target id and type, and random digits. The data column holds a JSON object string;
 * setData and getData decode the whole string on each call, so callers change it one key at a
 * time. Companion functions load a Pay by its sn, or load the newest live pay of a target.
 */
package com.ixlanex.base.model.money

import com.ixlanex.base.common.Util
import com.ixlanex.base.core.Core
import com.ixlanex.base.mapper.PayMapper
import com.ixlanex.base.model.BaseModel
import com.ixlanex.base.model.Model
import com.ixlanex.base.redis.Redis
import com.ixlanex.base.redis.RedisKey
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.Strings
import org.slf4j.LoggerFactory
import java.text.SimpleDateFormat
import java.util.Date

@Model(tableName = "pay")
open class Pay : BaseModel() {
    private val logger = LoggerFactory.getLogger(Pay::class.java)

    /**
     * Held per instance because SimpleDateFormat keeps mutable state, so one Pay must not format
     * from several threads at once.
     */
    private val timeFormatter = SimpleDateFormat("yyyyMMddHHmmss")

    @JsonProperty("id")
    var id: Long = 0
    @JsonProperty("sn")
    var sn: String = ""

    // 外关联
    @JsonProperty("target_id")
    var targetId: Long = 0
    @JsonProperty("target_type")
    var targetType: Int = 0
    @JsonProperty("user_id")
    var userId: Long = 0
    @JsonProperty("user_type")
    var userType: Int = 0
    @JsonProperty("operator_id")
    var operatorId: Long = 0
    @JsonProperty("operator_type")
    var operatorType: Int = 0

    @JsonProperty("subject")
    var subject: Int = 0

    @JsonProperty("type")
    var type: Int = 0

    @JsonProperty("channel")
    var channel: Int = 0

    @JsonProperty("money")
    var money: Long = 0
    @JsonProperty("data")
    var data: String = ""
    @JsonProperty("status")
    var status: Int = 0
    @JsonProperty("weight")
    var weight: Int = 0
    @JsonProperty("create_time")
    var createTime: Long = 0
    @JsonProperty("update_time")
    var updateTime: Long = 0

    open fun primaryId(): Long {
        return id
    }

    override fun ID(): Long {
        return primaryId()
    }

    override fun keys(): Array<String> {
        return arrayOf("id", "sn", "target_id", "target_type", "user_id", "user_type", "operator_id", "operator_type", "type", "subject", "channel", "money", "data", "status", "weight", "create_time", "update_time")
    }

    /**
     * Both this list and detailKeys leave weight out of the full key list.
     */
    override fun basicKeys(): Array<String> {
        return arrayOf("id", "sn", "target_id", "target_type", "user_id", "user_type", "operator_id", "operator_type", "type", "subject", "channel", "money", "data", "status", "create_time", "update_time")
    }

    override fun detailKeys(): Array<String> {
        return arrayOf("id", "sn", "target_id", "target_type", "user_id", "user_type", "operator_id", "operator_type", "type", "subject", "channel", "money", "data", "status", "create_time", "update_time")
    }

    // Serial number: timestamp, daily counter, target id and type, random digits, cut to 30 characters
    open fun makeSn(): String {
        // The pattern yields 14 digits: year, month, day, hour, minute, second.
        val time = timeFormatter.format(Date())

        // The !! throws if no Redis bean is found; use closes the client when the block exits,
        // including through the return.
        Core.getBean(Redis::class.java)!!.client.use {
            // Redis INCR creates a missing key at 0 and returns the new value, so the first pay
            // under the key gets 1.
            val count = it.incr(RedisKey.todayPayCount())
            // The literal digits 6, 8, 9 and 9 separate the parts; for example count 5, target 42
            // and type 1 give the 14-digit time followed by "65842919" and the random digits.
            val sn = String.format("%s6%d8%d9%d9%s",
                    time,
                    count,
                    targetId,
                    targetType,
                    Util.generateRandomNumberString(16))

            // Keeps the first 30 characters; in the example above, 14 + 8 leaves 8 random digits,
            // and longer counts or ids leave fewer.
            return sn.substring(0, 30)
        }
    }

    /**
     * Decodes the current JSON, sets or overwrites the key, then re-encodes the whole map; when
     * decoding yields null, it starts from an empty map.
     */
    fun setData(key: String, value: Any) {
        val dataMap = Util.jsonDecode(data, SetDataMapType()) ?: mutableMapOf<String, Any>()
        dataMap[key] = value
        data = Util.jsonEncode(dataMap)
    }

    /**
     * Decodes the full data JSON on every call and returns null for a key that is absent.
     */
    fun getData(key: String): Any? {
        val dataMap: MutableMap<String, Any> = Util.jsonDecode(data, GetDataMapType()) ?: mutableMapOf<String, Any>()
        return dataMap[key]
    }

    /**
     * Assigns an sn only to a new record that has none, before BaseModel's own save steps run; an
     * sn that is already set is kept.
     */
    override fun beforeSave(setTime: Boolean): Boolean {
        if (isNew() && Strings.isNullOrEmpty(sn)) {
            sn = makeSn()
        }

        return super.beforeSave(setTime)
    }

    companion object {
        /**
         * Numeric codes stored in the type, channel and status columns.
         */
        val TYPE_IN = 1
        val TYPE_OUT = 2

        val CHANNEL_MONEY = 1
        val CHANNEL_WXPAY = 2
        val CHANNEL_TFPAY = 100

        val STATUS_INIT = 0
        val STATUS_WAIT = 100
        val STATUS_SUCCESS = 200
        val STATUS_FAIL = -1

        /**
         * Looks up a pay by its sn column through the shared query helper.
         */
        fun findBySn(sn: String): Pay? {
            return Core.Q().findByCol(Pay::class.java, "sn", sn)
        }

        /**
         * Uses PayMapper.getRawPay, so it returns the newest pay of the target with non-negative
         * weight, converted into a Pay.
         */
        fun find(targetId: Long, targetType: Int): Pay? {
            val payMapper = Core.getBean(PayMapper::class.java)

            val rec = payMapper!!.getRawPay(targetId, targetType)

            return Core.M().convertMapToModel(rec, Pay::class.java)
        }
    }

}
