/*
 * Checks the cases in which AppUpdateManager does not install an offer: a version that is not
 * newer than the installed one, a checksum that does not match, and an HTTP error on download.
 * After each case the updates folder must be empty and no installer activity may have started.
 */
package tv.galdalio.player.update

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.galdalio.player.Backend
import tv.galdalio.player.TestHost
import tv.galdalio.player.TestHost.app
import tv.galdalio.player.data.AppUpdateInfo
import tv.galdalio.player.update.AppUpdateManager.UpdateResult

/** The update's rules: what is not installed. The hand-off itself runs in PlayerActivityTest. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val backend = TestHost.backend

    @Before
    fun setUp() {
        TestHost.reset()
        // A 1 000-byte APK of ones, served for the offers below.
        backend.files["new.apk"] = ByteArray(1_000) { 1 }
    }

    /**
     * Runs one offer to completion and ignores its progress reports.
     */
    private fun offer(version: Int, file: String = "new.apk", sha: String? = null) = runBlocking {
        AppUpdateManager(app).handleUpdate(AppUpdateInfo(true, version, "${backend.url}/files/$file", sha)) { _, _, _ -> }
    }

    @Test
    fun refusesTheInstalledVersionABadChecksumAndAnHttpError() {
        // Version 28 is treated as the installed one, so nothing is downloaded.
        assertEquals(UpdateResult.AlreadyCurrent, offer(28))
        assertTrue(backend.calls.isEmpty())

        // The file downloads, but the 64-character hex checksum given does not match it.
        assertEquals(UpdateResult.Failed("checksum mismatch"), offer(29, sha = "ab".repeat(32)))
        assertEquals(UpdateResult.Failed("HTTP 404"), offer(30, file = "gone.apk"))
        // Neither rejected download leaves a file behind.
        assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()!!.toList())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
