package tv.galdalio.player.ui

import android.view.View
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.galdalio.player.GaldalioApp
import tv.galdalio.player.R
import tv.galdalio.player.data.StationConfig

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: GaldalioApp = RuntimeEnvironment.getApplication() as GaldalioApp

    @Test
    fun noSessionOpensLogin() {
        runBlocking { app.session.clear() }
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sessionShowsPlayerWithWelcome() {
        runBlocking { app.session.savePair("http://127.0.0.1:9", "tok", "ST1", StationConfig(1, "S", "ST1"), "ST1") }
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.panelWelcomeOverlay).visibility)
    }
}
