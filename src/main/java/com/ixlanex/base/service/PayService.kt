/*
 * Records payment attempts and the callback data received for them. prepare fills a Pay with
 * target, user, operator, type, channel and amount, sets the initial status and saves it. The
 * shorter prepare passes the operator in as the user. saveNotification copies the identifying
 * fields of a given Pay into a PayNotification and stores the callback map as JSON.
 */
package com.ixlanex.base.service

import com.ixlanex.base.common.Util
import com.ixlanex.base.mapper.PayMapper
import com.ixlanex.base.model.money.Pay
import com.ixlanex.base.model.money.PayNotification
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class PayService {

    private val logger = LoggerFactory.getLogger(PayService::class.java)

    @Autowired
    lateinit var payMapper: PayMapper

    /**
     * For example, prepare(7, 1, 42, 2, type, channel, 500) saves a Pay whose userId and
     * operatorId are both 42 and whose userType and operatorType are both 2.
     */
    fun prepare(targetId: Long, targetType: Int, operatorId: Long, operatorType: Int, type: Int, channel: Int, money: Long): Pay
            = prepare(targetId, targetType, operatorId, operatorType, operatorId, operatorType, type, channel, money)

    fun prepare(targetId: Long, targetType: Int, userId: Long, userType: Int, operatorId: Long, operatorType: Int, type: Int, channel: Int, money: Long): Pay {
        val pay = Pay()
        pay.targetId = targetId
        pay.targetType = targetType
        pay.userId = userId
        pay.userType = userType
        pay.operatorId = operatorId
        pay.operatorType = operatorType
        pay.type = type
        pay.channel = channel
        pay.money = money
        pay.status = Pay.STATUS_INIT
        pay.save()
        return pay
    }

    fun saveNotification(data: Map<String, Any>, pay: Pay) {
        val notification = PayNotification()
        // sn and id are read from pay as they are now, so pay should already be saved when this is
        // called.
        notification.sn = pay.sn
        notification.payId = pay.id
        notification.channel = pay.channel
        notification.targetId = pay.targetId
        notification.targetType = pay.targetType
        notification.data = Util.jsonEncode(data)
        notification.save()
    }
}
