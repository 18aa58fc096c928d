/*
 * Maps a row of the money table to a Jackson-annotated model and gives BaseModel its column names
 * through key lists. The keys and basicKeys lists hold every column, while detailKeys leaves out
 * user_type. The companion object keeps the numeric codes for the type and status columns.
 */
package com.ixlanex.base.model.money

import com.ixlanex.base.model.BaseModel
import com.ixlanex.base.model.Model
import com.fasterxml.jackson.annotation.JsonProperty

@Model(tableName = "money")
open class Money : BaseModel() {
    @JsonProperty("id")
    var id: Long = 0

    @JsonProperty("type")
    var type: Int = 0
    @JsonProperty("user_id")
    var userId: Long = 0
    @JsonProperty("user_type")
    var userType: Int = 0
    @JsonProperty("operator_id")
    var operatorId: Long = 0
    @JsonProperty("operator_type")
    var operatorType: Int = 0

    @JsonProperty("pay_id")
    var payId: Long = 0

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

    /**
     * Open so that subclasses can change the id that ID() reports to BaseModel.
     */
    open fun primaryId(): Long {
        return id
    }

    override fun ID(): Long {
        return primaryId()
    }

    override fun keys(): Array<String> {
        return arrayOf("id", "type", "user_id", "user_type", "operator_id", "operator_type", "pay_id", "money", "data", "status", "weight", "create_time", "update_time")
    }

    override fun basicKeys(): Array<String> {
        return arrayOf("id", "type", "user_id", "user_type", "operator_id", "operator_type", "pay_id", "money", "data", "status", "weight", "create_time", "update_time")
    }

    /**
     * Holds the same columns as keys() but leaves out user_type.
     */
    override fun detailKeys(): Array<String> {
        return arrayOf("id", "type", "user_id", "operator_id", "operator_type", "pay_id", "money", "data", "status", "weight", "create_time", "update_time")
    }

    companion object {

        /**
         * Codes for the type column: 1 for income and 2 for outcome; the status column uses 0 for
         * normal and 1 for pending.
         */
        val TYPE_INCOME = 1
        val TYPE_OUTCOME = 2

        val STATUS_NORMAL = 0
        val STATUS_PENDING = 1;
    }
}
