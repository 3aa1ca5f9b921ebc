/*
 * Checks that SplitCellBinder ignores a media load that fails after the cell has been rebound to
 * another ad. The test inflates the split cell layout into a bare activity, binds an ad whose
 * image request will fail, rebinds to a text ad while that request is still pending, and then
 * checks that the late failure neither hides the text nor reaches the new ad's onFinished
 * callback.
 */
package tv.galdalio.player.player

import android.app.Activity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.galdalio.player.R
import tv.galdalio.player.TestHost
import tv.galdalio.player.TestHost.app
import tv.galdalio.player.data.DeviceAd
import tv.galdalio.player.data.MediaCacheManager

@RunWith(RobolectricTestRunner::class)
class SplitCellBinderTest {
    @Before
    fun setUp() = TestHost.reset()

    @After
    fun tearDown() = TestHost.finish()

    @Test
    fun aLoadThatFailsAfterARebindLeavesTheNewAdAlone() {
        val host = TestHost.launch(Activity::class.java)
        val root = LayoutInflater.from(host).inflate(R.layout.item_split_cell, null) as FrameLayout
        host.setContentView(root)
        // A real MediaCacheManager is used, so image and thumbnail requests go to the local test
        // backend.
        val cell = SplitCellBinder(root, MediaCacheManager(app))
        val missing = "${TestHost.backend.url}/files/missing.png"
        val text = root.findViewById<TextView>(R.id.cellText)
        // Holding every file reply for 300 ms keeps the failing request in flight while the rebind
        // happens.
        TestHost.backend.fileDelayMs = 300
        // An image that fails to load, then a video without media whose thumbnail fails to load.
        for (earlier in listOf(DeviceAd(id = 1, mediaType = "image", url = missing), DeviceAd(id = 3, mediaType = "video", thumbnail = missing))) {
            // Counting calls before the bind lets the wait below see when this ad's own request
            // has reached the backend.
            val asked = TestHost.backend.calls.size
            cell.bind(earlier)
            // The rebind comes while the failing request is on its way.
            TestHost.waitUntil("request out") { TestHost.backend.calls.size > asked }
            var reported: String? = null
            cell.bind(DeviceAd(id = 2, title = "Note", mediaType = "text", displayText = "kept"), onFinished = { _, _, err -> reported = err })
            // Two seconds covers the 300 ms delay and the failure handling, so any stale callback
            // has had its chance to run before the checks.
            TestHost.runFor(2_000)
            assertTrue(text.isShown)
            assertEquals("kept", text.text.toString())
            assertNull(reported)
        }
    }
}
