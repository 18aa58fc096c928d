/*
 * Checks SecurityService against MariaDB and Redis: saving and finding authorities and roles,
 * granting authorities to users through roles and directly, revoking, how cached id lists and
 * authorities refresh only when flushed, and the role counts of UserRoleMapper. The helpers create
 * records with id 0, which saves a new one, and read back its generated id. ids() gives the set of
 * authority ids a user holds by any route. User 7 is the granted user, and user 8 has no grants
 * unless a test adds them.
 */
package com.ixlanex.base.security

import com.ixlanex.base.BaseTest
import com.ixlanex.base.core.Core
import com.ixlanex.base.mapper.UserRoleMapper
import com.ixlanex.base.model.security.Authority
import com.ixlanex.base.model.security.Role
import com.ixlanex.base.model.security.UserAuthority
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class SecurityServiceTest : BaseTest() {
    @Autowired
    lateinit var security: SecurityService

    @Autowired
    lateinit var userRoleMapper: UserRoleMapper

    private fun authority(key: String, path: String): Long {
        // The arguments are id, name, key and path; here the key doubles as the name.
        security.saveAuthority(0, key, key, path)
        return Authority.findByKey(key)!!.id
    }

    private fun role(key: String): Long {
        security.saveRole(0, key, key, "")
        return security.getRoleIdByKey(key)
    }

    private fun ids(userId: Long) = security.getAllUserAuthorityList(userId).map { it.id }.toSet()

    @Test
    fun `an authority is saved new or by id and found by id and key`() {
        val id = authority("users", "/admin/users")
        // A nonzero id updates that authority, here its name and path.
        security.saveAuthority(id, "Users", "users", "/admin/users,/admin/roles")

        assertEquals("/admin/users,/admin/roles", Authority.findById(id)!!.path)
        assertEquals("Users", Authority.findByKey("users")!!.name)
        assertNull(Authority.findByKey("none"))
    }

    @Test
    fun `a role is saved new or by id and found by id and key`() {
        val id = role("admin")
        security.saveRole(id, "Administrator", "admin", "")

        assertTrue(id > 0)
        assertEquals("Administrator", Role.findById(id)!!.name)
        assertEquals(id, Role.findByKey("admin")!!.id)
        // Role keys and authority keys are separate, so the role key admin finds no authority.
        assertNull(Authority.findByKey("admin"))
        assertEquals(0, security.getRoleIdByKey("none"))
    }

    @Test
    fun `grants through roles and directly give each authority and path once`() {
        val admin = role("admin")
        // The path list is trimmed, blank entries are dropped and trailing slashes removed, giving
        // /admin/users and /admin/roles.
        val users = authority("users", " /admin/users/ , ,/admin/roles//")
        val orders = authority("orders", "/orders")
        security.saveRoleAuthority(admin, users)
        security.saveUserRole(7, admin)
        security.saveUserAuthority(7, users)
        security.saveUserAuthority(7, orders)

        assertEquals(setOf(users, orders), ids(7))
        // users comes both through admin and directly, yet its two paths count once, for 3 paths
        // in all.
        assertEquals(3, security.getAllUserAuthorityPathList(7).size)
        assertEquals(setOf("/admin/users", "/admin/roles", "/orders"), security.getAllUserAuthorityPathList(7).toSet())
        // The request path loses its trailing slash too and must then equal a granted path
        // exactly; a longer or shorter path fails.
        assertTrue(security.isUserAuthorizedForHttpRequestPath(7, "/admin/users/"))
        assertFalse(security.isUserAuthorizedForHttpRequestPath(7, "/admin/users/1"))
        assertFalse(security.isUserAuthorizedForHttpRequestPath(7, "/admin"))
        assertFalse(security.isUserAuthorizedForHttpRequestPath(8, "/orders"))
        assertTrue(security.userHasRole(7, "admin"))
        assertFalse(security.userHasRole(8, "admin"))
        assertFalse(security.userHasRole(7, "none"))
    }

    @Test
    fun `each revoke shows at once and granting again works`() {
        val admin = role("admin")
        val users = authority("users", "/admin/users")
        val orders = authority("orders", "/orders")
        security.saveRoleAuthority(admin, users)
        security.saveUserRole(7, admin)
        security.saveUserAuthority(7, orders)
        assertEquals(setOf(users, orders), ids(7))

        security.deleteUserAuthority(7, orders)
        assertEquals(setOf(users), ids(7))
        security.deleteRoleAuthority(admin, users)
        assertEquals(emptySet<Long>(), ids(7))
        // Removing the role's authority leaves the user's role membership in place.
        assertTrue(security.userHasRole(7, "admin"))
        security.deleteUserRole(7, admin)
        assertFalse(security.userHasRole(7, "admin"))

        // Deleted links can be granted again, and the grants show at once.
        security.saveUserRole(7, admin)
        security.saveRoleAuthority(admin, users)
        security.saveUserAuthority(7, orders)
        assertTrue(security.userHasRole(7, "admin"))
        assertEquals(setOf(users, orders), ids(7))
    }

    @Test
    fun `deleting all of a user's roles takes their roles and authorities at once`() {
        val admin = role("admin")
        val editor = role("editor")
        val users = authority("users", "/admin/users")
        security.saveRoleAuthority(editor, users)
        security.saveUserRole(7, admin)
        security.saveUserRole(7, editor)
        security.saveUserRole(8, admin)
        assertTrue(security.isUserAuthorizedForHttpRequestPath(7, "/admin/users"))

        security.deleteAllUserRole(7)

        assertFalse(security.userHasRole(7, "admin"))
        assertFalse(security.userHasRole(7, "editor"))
        assertFalse(security.isUserAuthorizedForHttpRequestPath(7, "/admin/users"))
        assertTrue(security.userHasRole(8, "admin"))
    }

    @Test
    fun `cached lists and authorities change only when flushed`() {
        val users = authority("users", "/admin/users")
        val orders = authority("orders", "/orders")
        security.saveUserAuthority(7, users)
        assertEquals(listOf("/admin/users"), security.getAllUserAuthorityPathList(7))

        // changes made behind the cache
        UserAuthority().apply { userId = 7; authorityId = orders }.save()
        // Written through the model, not the service, so the service's caches still hold the old
        // list and path.
        Authority.findById(users)!!.apply { path = "/admin/people" }.save()
        assertEquals(setOf(users), ids(7))
        assertEquals("/admin/users", security.getAuthority(users)!!.path)

        // Flushing the id list brings in the new link, but the authority itself stays cached until
        // its own flush.
        security.flushCacheOfUserAuthorityIdList(7)
        assertEquals(setOf(users, orders), ids(7))
        security.flushCacheOfAuthority(users)
        assertEquals("/admin/people", security.getAuthorityPath(users))

        // Weight -1 deletes the link as the finders see it.
        Core.Q().findByCols(UserAuthority::class.java, "user_id", 7L, "authority_id", orders)!!.apply { weight = -1 }.save()
        Authority.findById(users)!!.apply { path = "/admin/staff" }.save()
        // Afterwards the path list reflects both the deleted link and the new path.
        security.flushCacheOfAllUserAuthority(7)
        assertEquals(listOf("/admin/staff"), security.getAllUserAuthorityPathList(7))

        Authority.findById(users)!!.apply { path = "/admin/all" }.save()
        // flushAll drops every cached entry, so the latest path is authorized.
        security.flushAll()
        assertTrue(security.isUserAuthorizedForHttpRequestPath(7, "/admin/all"))
    }

    @Test
    fun `role counts take live rows only`() {
        val admin = role("admin")
        val editor = role("editor")
        security.saveUserRole(7, admin)
        security.saveUserRole(7, editor)
        security.saveUserRole(8, admin)
        security.deleteUserRole(7, editor)

        // User 7's editor link was deleted, so only admin counts.
        assertEquals(1, userRoleMapper.getUserRoleCount(7))
        // Counts live user_role rows for any of the roles: user 7 with admin and user 8 with
        // admin.
        assertEquals(2, userRoleMapper.getUserCountOfRole(listOf(admin, editor)))
        security.deleteAllUserRole(8)
        assertEquals(0, userRoleMapper.getUserRoleCount(8))
        // After user 8 loses all roles, only user 7's admin row remains.
        assertEquals(1, userRoleMapper.getUserCountOfRole(listOf(admin)))
    }
}
