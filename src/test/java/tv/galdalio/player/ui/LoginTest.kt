/*
 * Drives LoginActivity against the local backend: a player started without a session hands off to
 * login, a good pair stores the device token, station code and server URL and then opens the
 * player, and an empty field, a refused pair or an unreachable server each leave an error status.
 * Each test writes the backend's URL into the preferences as the server URL before anything
 * starts.
 */
package tv.galdalio.player.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.galdalio.player.Backend
import tv.galdalio.player.R
import tv.galdalio.player.TestHost
import tv.galdalio.player.TestHost.app
import tv.galdalio.player.TestHost.waitUntil
import tv.galdalio.player.data.dataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

/** Start and pair. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val backend = TestHost.backend

    @Before
    fun setUp() {
        TestHost.reset()
        // Login reads the server URL from this preference, so pairing requests go to the test
        // backend rather than the default host.
        runBlocking { app.dataStore.edit { it[stringPreferencesKey("server_url")] = backend.url } }
    }

    @After
    fun tearDown() = TestHost.finish()

    /**
     * Fills the code and token fields and presses the button; the request runs asynchronously, so
     * callers wait on the status or the next activity.
     */
    private fun login(code: String, token: String): LoginActivity {
        val login = TestHost.launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.inputUsername).setText(code)
        login.findViewById<EditText>(R.id.inputPassword).setText(token)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    private fun status(login: LoginActivity) = login.findViewById<TextView>(R.id.txtStatus).text.toString()

    @Test
    fun noSessionHandsOverToLoginAndAGoodPairOpensThePlayer() {
        // No pairing has been done here, so the player is expected to start login and finish
        // itself.
        val player = TestHost.launchPlayer()
        assertEquals(LoginActivity::class.java.name, shadowOf(player).nextStartedActivity.component?.className)
        assertTrue(player.isFinishing)

        backend.pairReply = Backend.json("""{"device_token":"dev-42","config":{"id":5,"name":"Central","code":"ST5"}}""")
        // The spaces around the code are trimmed before sending, as the recorded request body
        // shows "ST5".
        val login = login(" ST5 ", "pair-5")
        waitUntil("player started") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(PlayerActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
        assertEquals(app.getString(R.string.login_success), status(login))
        assertEquals("""{"code":"ST5","token":"pair-5"}""", backend.calls.single().body)
        assertEquals("dev-42", app.session.getDeviceTokenBlocking())
        assertEquals("ST5", runBlocking { app.session.getStationCode() })
        assertEquals(backend.url, app.session.getServerUrlBlocking())
    }

    @Test
    fun emptyFieldSendsNothing() {
        // A token made only of spaces counts as empty, so no request is made and the error shows
        // at once.
        val login = login("ST5", "  ")
        TestHost.runFor(200)
        assertEquals(app.getString(R.string.login_error_empty), status(login))
        assertTrue(backend.calls.isEmpty())
    }

    @Test
    fun refusedOrUnreachableServerShowsItsErrorAndTheButtonComesBack() {
        backend.pairReply = Backend.json("""{"detail":"wrong"}""", 401)
        val refused = login("ST5", "bad")
        waitUntil("credentials error") { status(refused) == app.getString(R.string.login_error_credentials) }
        // After a failure the button is enabled again and the progress spinner is gone, so another
        // attempt can be made.
        assertTrue(refused.findViewById<Button>(R.id.btnLogin).isEnabled)
        assertEquals(View.GONE, refused.findViewById<View>(R.id.progress).visibility)

        // The socket is closed as soon as its port is read, so a connection to that port should be
        // refused.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        runBlocking { app.dataStore.edit { it[stringPreferencesKey("server_url")] = "http://127.0.0.1:$closedPort" } }
        val unreachable = login("ST5", "pair-5")
        waitUntil("unreachable error") { status(unreachable) == app.getString(R.string.login_error_unreachable) }
        // A failed pair stores no device token.
        assertEquals(null, app.session.getDeviceTokenBlocking())
    }
}
