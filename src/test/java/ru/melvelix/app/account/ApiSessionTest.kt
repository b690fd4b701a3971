/*
 * Checks Api and Session directly, without UI. It covers how a refused token surfaces for a read
 * and for a write, and which fields login and logout set or clear. Both tests run under
 * runBlocking against the server Api is configured for.
 */
package ru.melvelix.app.account

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.ApiException
import ru.melvelix.app.data.Session

/** The rules the account jobs rest on: how Api reports a refused token, and what sign-in and sign-out keep. */
@RunWith(RobolectricTestRunner::class)
class ApiSessionTest {
    private val session = Session.get(ApplicationProvider.getApplicationContext())

    @Test
    fun aRefusedTokenFailsAGetButAPostReturnsTheServersError() = runBlocking {
        // A token value the server refuses.
        Api.token = "stale"
        try {
            Api.me()
            fail("GET of a refused token must throw")
        } catch (e: ApiException) {
            assertEquals(401, e.code)
        }
        // setNickname does not throw on the refusal. It returns a result with ok false and the
        // server's message in error.
        val r = Api.setNickname("Новый")
        assertFalse(r.ok)
        assertEquals("Нужен вход", r.error)
        // The token is reset so later tests do not start with the refused value.
        Api.token = null
    }

    @Test
    fun signInKeepsTheAccountAndSignOutKeepsOnlyTheMapKeys() = runBlocking {
        val email = "k${System.nanoTime()}@test.example"
        val reg = Api.register(email, "secret1", "")
        assertTrue(session.login(email, "secret1").isSuccess)
        assertEquals(reg.user_id, session.userId)
        assertEquals(email.substringBefore('@'), session.nickname)
        assertEquals(session.token, Api.token)
        assertTrue(Session.signedIn.value)
        assertEquals(email, Api.me().email)

        // A key stored under id 7 before logout. keyFor(7) still returns it afterwards, while
        // token, userId and signedIn are cleared.
        session.putKey(7, "00ff")
        session.logout()
        assertNull(session.token)
        assertNull(Api.token)
        assertEquals(0, session.userId)
        assertFalse(Session.signedIn.value)
        assertEquals("00ff", session.keyFor(7))
    }
}
