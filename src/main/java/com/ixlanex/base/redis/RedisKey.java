/*
 * Builds every Redis key the library uses under one shared prefix, with one namespace for each
 * kind of entry.
 */
package com.ixlanex.base.redis;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RedisKey {
    private static final String PREFIX = "ixlanex:base:";

    private static String today() {
        // Dated in the JVM's default time zone, so the daily counter keys roll over at local
        // midnight.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    public static String todayPayCount() {
        return PREFIX + "pay_count:" + today();
    }

    public static String todayTokenCount() {
        return PREFIX + "token_count:" + today();
    }

    public static String token(String token) {
        return PREFIX + "token:" + token;
    }

    public static String userAuthorityIdList(long userId) {
        return PREFIX + "user_authority_id_list:" + userId;
    }

    public static String userRoleIdList(long userId) {
        return PREFIX + "user_role_id_list:" + userId;
    }

    public static String roleAuthorityIdList(long roleId) {
        return PREFIX + "role_authority_id_list:" + roleId;
    }

    public static String model(Class<?> clazz, long id) {
        // Uses the simple class name, so UserRole with id 5 ends in model:UserRole:5, and classes
        // of the same name in different packages share keys.
        return PREFIX + "model:" + clazz.getSimpleName() + ":" + id;
    }
}
