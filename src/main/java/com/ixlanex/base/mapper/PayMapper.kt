/*
 * Declares MyBatis read queries on the pay table, one that looks up a pay by its target and one
 * that lists pay ids.
 */
package com.ixlanex.base.mapper

import org.apache.ibatis.annotations.Mapper
import org.apache.ibatis.annotations.Param
import org.apache.ibatis.annotations.Select
import org.springframework.stereotype.Component

@Mapper
@Component
interface PayMapper {
    /**
     * Returns only the newest row of the target whose weight is non-negative, or null when no row
     * matches.
     */
    @Select("""
        select * from `pay`
        where target_id = #{target_id} and target_type = #{target_type} and weight >= 0
        order by create_time desc
        limit 0, 1
        """)
    fun getRawPay(@Param("target_id") targetId: Long, @Param("target_type") targetType: Int): Map<String, Any>?


    @Select("""
        select id from `pay` limit 0, 10 """)
    /**
     * Returns at most ten ids in no stated order, and does not filter by weight.
     */
    fun getPayIdList(): List<Long>
}
