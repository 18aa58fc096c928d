/*
 * Declares MyBatis statements on user_role, where setting weight to -1 marks rows as removed and
 * the counts include only rows with weight >= 0.
 */
package com.ixlanex.base.mapper

import org.apache.ibatis.annotations.Lang
import org.apache.ibatis.annotations.Mapper
import org.apache.ibatis.annotations.Param
import org.apache.ibatis.annotations.Select
import org.apache.ibatis.annotations.Update
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver

@Mapper
interface UserRoleMapper {
    @Update("""
        update user_role set weight = -1 where user_id = #{user_id}
        """)
    /**
     * Marks every role row of the user as removed instead of deleting it, so the counts below no
     * longer include those rows.
     */
    fun deleteAllUserRole(@Param("user_id") userId: Long)

    @Select("""
        select count(*) from user_role where user_id = #{user_id} and weight >= 0
        """)
    fun getUserRoleCount(@Param("user_id") userId: Long): Long

    /**
     * The XML driver expands role_id_list inside the script, e.g. [3, 7] gives "role_id in (3,7)";
     * it counts rows, so a user holding both roles is counted twice.
     */
    @Lang(XMLLanguageDriver::class)
    @Select("""<script>
        select count(*) from user_role
        where
            role_id in
                <foreach item="item" index="index" collection="role_id_list" open="(" separator="," close=")">#{item}</foreach>
            and weight >= 0
        </script>""")
    fun getUserCountOfRole(@Param("role_id_list") roleIdList: List<Long>): Long
}
