/*
 * Keeps role-based access data (authorities, roles, and the link rows tying users to roles, users
 * to authorities and roles to authorities) in the database through Core.Q(), with id lists and
 * authorities cached in Redis. Each write persists a row and then deletes the matching cached id
 * list, so the next read reloads it from the database. Deleting a link row sets its weight to -1
 * instead of removing it, and the id-list readers select only rows with weight >= 0. Reads merge a
 * user's direct authorities with those of each of the user's roles, remove duplicate ids, and then
 * resolve each id to an Authority or to its paths, which the permission check compares with a
 * request path.
 */
package com.ixlanex.base.security

import com.ixlanex.base.common.Util
import com.ixlanex.base.core.Core
import com.ixlanex.base.mapper.UserRoleMapper
import com.ixlanex.base.model.security.Authority
import com.ixlanex.base.model.security.Role
import com.ixlanex.base.model.security.RoleAuthority
import com.ixlanex.base.model.security.UserAuthority
import com.ixlanex.base.model.security.UserRole
import com.ixlanex.base.redis.Redis
import com.ixlanex.base.redis.RedisGetMethodInterface
import com.ixlanex.base.redis.RedisKey
import com.fasterxml.jackson.core.type.TypeReference
import com.google.common.base.Splitter
import com.google.common.base.Strings

import java.util.ArrayList
import java.util.HashSet

import org.apache.commons.lang3.StringUtils
import org.jooq.impl.DSL
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Spring bean whose redis and userRoleMapper fields are injected by the container, so its methods
 * rely on injection having finished.
 */
@Component("BaseSecurityService")
class SecurityService {
    private val logger = LoggerFactory.getLogger(SecurityService::class.java)
    @Autowired lateinit var redis: Redis
    @Autowired lateinit var userRoleMapper: UserRoleMapper

    /**
     * Updates the Authority with this id if one exists, otherwise fills a new instance; key, name
     * and path are always overwritten before persisting.
     */
    fun saveAuthority(id: Long, name: String, key: String, path: String) {
        var authority = Authority.findById(id)
        if (authority == null) {
            authority = Authority() // save
        }
        authority.key = key
        authority.name = name
        authority.path = path
        authority.persist()
    }

    fun saveRole(id: Long, name: String, key: String, path: String) {
        var role = Role.findById(id)
        if (role == null) {
            role = Role() // save
        }
        role.key = key
        role.name = name
        role.persist()
    }

    /**
     * Looks up the link by both columns, so calling this twice with the same pair updates one row
     * instead of adding a second; the user's cached authority id list is then deleted so
     * getUserAuthorityIdList reloads it.
     */
    fun saveUserAuthority(userId: Long, authorityId: Long) {
        var userAuthority = Core.Q().findByCols<UserAuthority>(UserAuthority::class.java, "user_id", userId, "authority_id", authorityId)
        if (userAuthority == null) {
            userAuthority = UserAuthority() // save
        }
        userAuthority.userId = userId
        userAuthority.authorityId = authorityId
        userAuthority.persist()
        flushCacheOfUserAuthorityIdList(userId)
    }

    fun saveRoleAuthority(roleId: Long, authorityId: Long) {
        var roleAuthority = Core.Q().findByCols<RoleAuthority>(RoleAuthority::class.java, "role_id", roleId, "authority_id", authorityId)
        if (roleAuthority == null) {
            roleAuthority = RoleAuthority() // save
        }
        roleAuthority.roleId = roleId
        roleAuthority.authorityId = authorityId
        roleAuthority.persist()
        flushCacheOfRoleAuthorityIdList(roleId)
    }

    fun saveUserRole(userId: Long, roleId: Long) {
        var userRole = Core.Q().findByCols<UserRole>(UserRole::class.java, "user_id", userId, "role_id", roleId)
        if (userRole == null) {
            userRole = UserRole() // save
        }
        userRole.userId = userId
        userRole.roleId = roleId
        userRole.persist()
        flushCacheOfUserRoleIdList(userId)
    }

    /**
     * Does nothing when no row matches, and the cache is then left as it is; a matching row stays
     * in the table but drops out of every weight >= 0 query below.
     */
    fun deleteUserAuthority(userId: Long, authorityId: Long) {
        Core.Q().findByCols<UserAuthority>(UserAuthority::class.java, "user_id", userId, "authority_id", authorityId)?.let {
            // a negative weight marks the row as deleted
            it.weight = -1
            it.persist()
            flushCacheOfUserAuthorityIdList(userId)
        }
    }

    fun deleteRoleAuthority(roleId: Long, authorityId: Long) {
        Core.Q().findByCols<RoleAuthority>(RoleAuthority::class.java, "role_id", roleId, "authority_id", authorityId)?.let {
            it.weight = -1
            it.persist()
            flushCacheOfRoleAuthorityIdList(roleId)
        }
    }

    fun deleteUserRole(userId: Long, roleId: Long) {
        Core.Q().findByCols<UserRole>(UserRole::class.java, "user_id", userId, "role_id", roleId)?.let {
            it.weight = -1
            it.persist()
            flushCacheOfUserRoleIdList(userId)
        }
    }

    /**
     * Removal is done by the mapper's SQL, after which the cached role list is dropped so it is
     * rebuilt on the next read.
     */
    fun deleteAllUserRole(userId: Long) {
        userRoleMapper.deleteAllUserRole(userId)
        flushCacheOfUserRoleIdList(userId)
    }

    /**
     * Worked case: roles [3, 5], role 3 grants [10, 11], role 5 grants [11], direct grants [12],
     * giving the set {10, 11, 12}. Ids that Util.parseLong cannot read become 0 and are skipped by
     * the > 0 test, and ids with no Authority are dropped. The HashSet gives no particular order.
     */
    fun getAllUserAuthorityList(userId: Long): List<Authority> {
        val authorityIdSet = HashSet<Long>()
        this.getUserRoleIdList(userId).forEach {
            val roleId = Util.parseLong(it, 0)
            this.getRoleAuthorityIdList(roleId).forEach {
                authorityIdSet.add(Util.parseLong(it, 0))
            }
        }
        this.getUserAuthorityIdList(userId).forEach {
            authorityIdSet.add(Util.parseLong(it, 0))
        }
        val authorityList = ArrayList<Authority>()
        authorityIdSet.forEach {
            if (it > 0) {
                this.getAuthority(it)?.let {
                    authorityList.add(it)
                }
            }
        }
        return authorityList
    }

    /**
     * Gathers ids in the same way as getAllUserAuthorityList, but each authority's path may hold
     * several comma-separated paths, e.g. " /a/ , /b" yields "/a" and "/b". The same path granted
     * by two authorities appears twice in the list.
     */
    fun getAllUserAuthorityPathList(userId: Long): List<String> {
        val authorityIdSet = HashSet<Long>()
        this.getUserRoleIdList(userId).forEach {
            val roleId = Util.parseLong(it, 0)
            this.getRoleAuthorityIdList(roleId).forEach {
                authorityIdSet.add(Util.parseLong(it, 0))
            }
        }
        this.getUserAuthorityIdList(userId).forEach {
            authorityIdSet.add(Util.parseLong(it, 0))
        }
        val authorityPathList = ArrayList<String>()
        authorityIdSet.forEach {
            if (it > 0) {
                this.getAuthorityPath(it)?.let {
                    if (!Strings.isNullOrEmpty(it)) {
                        Splitter.on(",").trimResults().omitEmptyStrings().split(it).forEach {
                            authorityPathList.add(StringUtils.stripEnd(it, "/"))
                        }
                    }
                }
            }
        }
        return authorityPathList
    }

    /**
     * redis.get receives the key, a lambda that loads non-deleted authority_id values from the
     * database, and a type reference for decoding. Elements are typed Any, so callers convert them
     * with Util.parseLong.
     */
    fun getUserAuthorityIdList(userId: Long): List<Any> {
        return redis.get(RedisKey.userAuthorityIdList(userId), RedisGetMethodInterface {
            val qua = Core.Q().createQuery(UserAuthority::class.java, DSL.field("authority_id"))
            qua.addConditions(DSL.field("user_id").eq(userId))
            qua.addConditions(DSL.field("weight").greaterOrEqual(0))
            Core.Q().executeQueryAndCollectSingleColumn(qua, "authority_id")
        }, object: TypeReference<List<Any>>(){})
    }

    fun getUserRoleIdList(userId: Long): List<Any> {
        return redis.get(RedisKey.userRoleIdList(userId), RedisGetMethodInterface {
            val qur = Core.Q().createQuery(UserRole::class.java, DSL.field("role_id"))
            qur.addConditions(DSL.field("user_id").eq(userId))
            qur.addConditions(DSL.field("weight").greaterOrEqual(0))
            Core.Q().executeQueryAndCollectSingleColumn(qur, "role_id")
        }, object: TypeReference<List<Any>>(){})
    }

    fun getRoleAuthorityIdList(roleId: Long): List<Any> {
        return redis.get(RedisKey.roleAuthorityIdList(roleId), RedisGetMethodInterface {
            val qura = Core.Q().createQuery(RoleAuthority::class.java, DSL.field("authority_id"))
            qura.addConditions(DSL.field("role_id").eq(roleId))
            qura.addConditions(DSL.field("weight").greaterOrEqual(0))
            Core.Q().executeQueryAndCollectSingleColumn(qura, "authority_id")
        }, object: TypeReference<List<Any>>(){})
    }

    /**
     * Reads the Authority through the model key, with findById as the loader lambda; the result is
     * null when neither source yields an Authority.
     */
    fun getAuthority(authorityId: Long): Authority? {
        return redis.get(RedisKey.model(Authority::class.java, authorityId), Authority::class.java) {
            Core.Q().findById(Authority::class.java, authorityId)
        }
    }

    /**
     * Reads only the "path" field of the hash under the Authority's model key. When that field is
     * null or empty, the row is loaded and cache() is called on it before its path is returned.
     * The result is null when no row exists, and `use` closes the client on every return.
     */
    fun getAuthorityPath(authorityId: Long): String? {
        redis.client.use { client ->
            val path: String? = client.hget(RedisKey.model(Authority::class.java, authorityId), "path")
            if (!Strings.isNullOrEmpty(path)) {
                return path
            }
            return Core.Q().findById<Authority>(Authority::class.java, authorityId)?.let {
                it.cache()
                it.path
            }
        }
    }

    /**
     * Each flush helper deletes a single key, and the matching getter repopulates it on its next
     * call.
     */
    fun flushCacheOfUserAuthorityIdList(userId: Long) {
        redis.client.use { client ->
            client.del(RedisKey.userAuthorityIdList(userId))
        }
    }

    fun flushCacheOfUserRoleIdList(userId: Long) {
        redis.client.use { client ->
            client.del(RedisKey.userRoleIdList(userId))
        }
    }

    fun flushCacheOfRoleAuthorityIdList(roleId: Long) {
        redis.client.use { client ->
            client.del(RedisKey.roleAuthorityIdList(roleId))
        }
    }

    fun flushCacheOfAuthority(authorityId: Long) {
        redis.client.use { client ->
            client.del(RedisKey.model(Authority::class.java, authorityId))
        }
    }

    /**
     * Each list key is deleted before that list is read, so the reads that follow come from the
     * database and the ids gathered are current. The role lists are cleared once per role, and
     * finally the model key of every authority reached is deleted.
     */
    fun flushCacheOfAllUserAuthority(userId: Long) {
        logger.trace("flush cache of all user authority: {}", userId)
        redis.client.use { client ->
            val authorityIdSet = HashSet<Long>()
            client.del(RedisKey.userRoleIdList(userId))
            this.getUserRoleIdList(userId).forEach {
                val roleId = Util.parseLong(it, 0)
                client.del(RedisKey.roleAuthorityIdList(roleId))
                this.getRoleAuthorityIdList(roleId).forEach {
                    authorityIdSet.add(Util.parseLong(it, 0))
                }
            }
            client.del(RedisKey.userAuthorityIdList(userId))
            this.getUserAuthorityIdList(userId).forEach {
                authorityIdSet.add(Util.parseLong(it, 0))
            }
            authorityIdSet.forEach {
                if (it > 0) {
                    client.del(RedisKey.model(Authority::class.java, it))
                }
            }
        }
    }

    /**
     * The distinct user_id queries have no weight filter, so users whose links are all
     * soft-deleted are flushed as well. Ids from both tables are merged in one set, so each user
     * is flushed once.
     */
    fun flushAll() {
        val userIdSet = HashSet<Long>()
        val userRoleQuery = Core.Q().createQuery(UserRole::class.java)
        userRoleQuery.addSelect(DSL.field("distinct(user_id) as user_id"))
        val userRoleUserIdList = Core.Q().executeQueryAndCollectSingleColumn(userRoleQuery, "user_id")
        userRoleUserIdList?.forEach {
            userIdSet.add(Util.parseLong(it, 0))
        }

        val userAuthorityQuery = Core.Q().createQuery(UserAuthority::class.java)
        userAuthorityQuery.addSelect(DSL.field("distinct(user_id) as user_id"))
        val userAuthorityUserIdList = Core.Q().executeQueryAndCollectSingleColumn(userAuthorityQuery, "user_id")
        userAuthorityUserIdList?.forEach {
            userIdSet.add(Util.parseLong(it, 0))
        }
        userIdSet.forEach {
            if (it > 0) {
                flushCacheOfAllUserAuthority(it)
            }
        }
    }

    /**
     * Only an exact match counts once trailing slashes are stripped: "/admin/users/" matches a
     * stored "/admin/users", but "/admin/users/5" does not, and "/" becomes the empty string on
     * both sides.
     */
    fun isUserAuthorizedForHttpRequestPath(userId: Long, path: String): Boolean {
        val finalPath = StringUtils.stripEnd(path, "/")

        val authorityPathList = getAllUserAuthorityPathList(userId)
        if (authorityPathList.contains(finalPath)) {
            // ok: authorized
            return true
        }

        return false
    }

    /**
     * Returns 0 when no non-deleted role has this key, through the 0L default of Util.parseLong.
     * The column name is backquoted because key is a reserved word in MySQL.
     */
    fun getRoleIdByKey(key: String): Long {
        val q = Core.Q().createQuery(Role::class.java, DSL.field("id"))
        q.addConditions(DSL.field("`key`").eq(key))
        q.addConditions(DSL.field("weight").greaterOrEqual(0))
        val id = Core.Q().queryScalar(q)
        return Util.parseLong(id, 0L)
    }

    /**
     * The role ids come from the cached list, while the role id for the key is queried from the
     * database on every call.
     */
    fun userHasRole(userId: Long, roleKey: String): Boolean {
        val roleIdList = this.getUserRoleIdList(userId)
        val roleId = getRoleIdByKey(roleKey)
        roleIdList.forEach {
            if (Util.parseLong(it) == roleId) {
                return true
            }
        }
        return false
    }
}
