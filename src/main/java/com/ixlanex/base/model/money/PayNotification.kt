/*
 * Models a row of the pay_notification table, linking a notification to a pay by pay_id and sn and
 * to a target by its id and type. Only the full key list includes weight; the basic and detail
 * lists leave it out. ID() returns id through the overridable primaryId().
 */
package com.ixlanex.base.model.money

import com.ixlanex.base.model.BaseModel
import com.ixlanex.base.model.Model
import com.fasterxml.jackson.annotation.JsonProperty
import org.slf4j.LoggerFactory

@Model(tableName = "pay_notification")
open class PayNotification : BaseModel() {
    private val logger = LoggerFactory.getLogger(PayNotification::class.java)

    @JsonProperty("id")
    var id: Long = 0
    @JsonProperty("sn")
    var sn: String = ""

    @JsonProperty("pay_id")
    var payId: Long = 0
    @JsonProperty("channel")
    var channel: Int = 0

    // 外关联
    @JsonProperty("target_id")
    var targetId: Long = 0
    @JsonProperty("target_type")
    var targetType: Int = 0
    /**
     * Stored as a plain string; unlike Pay, this class has no helpers that decode it as JSON.
     */
    @JsonProperty("data")
    var data: String = ""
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
        return arrayOf("id", "sn", "pay_id",  "channel", "target_id", "target_type", "data", "weight", "create_time", "update_time")
    }

    override fun basicKeys(): Array<String> {
        return arrayOf("id", "sn", "pay_id", "channel", "target_id", "target_type", "data", "create_time", "update_time")
    }

    override fun detailKeys(): Array<String> {
        return arrayOf("id", "sn","pay_id",  "channel", "target_id", "target_type", "data", "create_time", "update_time")
    }
}
