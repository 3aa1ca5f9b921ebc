/*
 * Runs the player's jobs end to end through PlayerActivity against a local backend whose sync,
 * revision and file replies each test sets: the welcome overlay, playing and logging slides, the
 * fallback video and its reconnect poll, revision polling, remote commands and their acks, app
 * updates, and the station and global look. TestHost.pair stores a session before launch, and
 * waitUntil and runFor advance the looper and clock until a condition holds or the time runs out.
 */
package tv.galdalio.player.ui

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import tv.galdalio.player.TestHost.launchPlayer
import tv.galdalio.player.TestHost.runFor
import tv.galdalio.player.TestHost.waitUntil
import tv.galdalio.player.data.DeviceAd
import tv.galdalio.player.data.DevicePlaylist
import tv.galdalio.player.data.DevicePlaylistItem
import tv.galdalio.player.data.PlaybackLogStore
import tv.galdalio.player.data.PlaylistStore
import tv.galdalio.player.data.StationConfig

/** The player's jobs, each run through PlayerActivity as Android starts it, against a local backend. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val backend = TestHost.backend

    @Before
    fun setUp() = TestHost.reset()

    @After
    fun tearDown() = TestHost.finish()

    /**
     * Builds one playlist item as the sync reply's JSON; the extra ad fields are passed as raw
     * JSON, starting with a comma.
     */
    private fun item(id: Int, title: String, type: String, layout: String = "full", duration: Int = 1, ad: String = "") =
        """{"order":$id,"duration":$duration,"slot_layout":"$layout","ad":{"id":$id,"title":"$title","media_type":"$type"$ad}}"""

    /**
     * Every playlist uses schedule 3, which is why logged plays carry schedule 3.
     */
    private fun playlist(id: Int, vararg items: String) =
        """{"id":$id,"name":"List $id","shuffle":false,"schedule_id":3,"items":[${items.joinToString(",")}]}"""

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startsWithTheWelcomeOverlay() {
        TestHost.pair()
        val player = launchPlayer()
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.panelWelcomeOverlay).visibility)
        assertEquals(app.getString(R.string.welcome_tv_title), player.text(R.id.txtWelcomeTitle))
    }

    @Test
    fun playsSlidesOfEachKindAndQueuesEachPlay() {
        // The clip is the app's own raw video resource, served as a file so the player can
        // download and play it.
        backend.files["clip.mp4"] = app.resources.openRawResource(R.raw.galdalio).readBytes()
        // The playlist holds a full-screen 4 s video, then two half items that are expected to
        // share one split slide.
        backend.serve("r1", playlist(7,
            item(11, "Clip", "video", duration = 4, ad = ""","url":"${backend.url}/files/clip.mp4""""),
            item(12, "Note", "text", "half", ad = ""","display_text":"Fresh bread""""),
            item(13, "Link", "qrcode", "half", ad = ""","link_url":"https://x.example"""")))
        TestHost.pair()
        val player = launchPlayer()

        waitUntil("video slide") { player.text(R.id.overlayTitle) == "Clip" }
        // The 2 s video ends its slide long before its 60 s watchdog would. The two start-up syncs
        // race, and at worst a fallback they leave ends at the reconnect poll, 15 s on.
        waitUntil("split slide", withinMs = 25_000) { player.text(R.id.overlayTitle) == "Note" }
        assertEquals("Note · Link", player.text(R.id.overlaySubtitle))
        assertTrue(player.findViewById<View>(R.id.splitStage).isShown)
        assertEquals("Fresh bread", player.binding.splitRowTop.cell0.cellText.text.toString())
        assertTrue(player.binding.splitRowTop.cell1.cellImage.isShown)

        waitUntil("split slide logged") { runBlocking { PlaybackLogStore(app).load() }.any { it.ad == 13 } }
        val video = runBlocking { PlaybackLogStore(app).load() }.first { it.ad == 11 }
        // The clip is expected to be logged as played for 2 s and completed, with playlist 7 and
        // schedule 3.
        assertEquals(listOf(7, 3, 2, true), listOf(video.playlist, video.schedule, video.durationPlayed, video.completed))
        assertEquals(7, runBlocking { PlaylistStore(app).loadCached() }!!.playlist.id)
    }

    @Test
    fun aFailedSyncAfterTheFallbackRestartsTheCachedPlaylist() {
        backend.files["clip.mp4"] = app.resources.openRawResource(R.raw.galdalio).readBytes()
        val clip = DeviceAd(id = 52, title = "Clip", mediaType = "video", url = "${backend.url}/files/clip.mp4")
        // The clip item is serialized from the data class, with order 2 and a 1 s duration.
        backend.serve("r1", playlist(7, item(51, "Note", "text", duration = 30, ad = ""","display_text":"a""""),
            TestHost.gson.toJson(DevicePlaylistItem(clip, 2, 1))))
        TestHost.pair()
        val player = launchPlayer()
        // Waits until the playlist is running and the clip is on disk, so a later restart can use
        // the cached media.
        waitUntil("clip cached") { !player.inFallbackMode && player.currentPlaylist != null && player.mediaCache.isCached(clip) }

        player.enterFallback(showNetwork = true)
        // From now on every sync answers with an HTTP 500.
        backend.sync = { Backend.json("{}", 500) }
        // The reconnect poll's sync fails and the cached playlist plays again from its first slide.
        waitUntil("playlist again") { !player.inFallbackMode && player.binding.textSlide.isShown }
    }

    @Test
    fun offlineStartWithACachedPlaylistLeavesTheFallbackVideo() {
        // The link is reported as down, so the start relies on the playlist saved on disk.
        TestHost.online(false)
        TestHost.pair()
        val note = DevicePlaylistItem(DeviceAd(id = 61, title = "Note", mediaType = "text", displayText = "a"), 1, 30)
        // The cached playlist has no revision or schedule, only one 30 s text item.
        runBlocking { PlaylistStore(app).saveCached(DevicePlaylist(6, "Cached", false, items = listOf(note)), listOf(61)) }
        val player = launchPlayer()
        waitUntil("cached playlist") { player.binding.textSlide.isShown }
        assertFalse(player.inFallbackMode)
    }

    @Test
    fun pollsTheRevisionAndSyncsOnlyWhenItChanged() {
        backend.serve("r1", playlist(7, item(21, "Old", "text", ad = ""","display_text":"a"""")))
        // The revision reply sets the poll interval to 30 s.
        backend.revisionReply = Backend.json("""{"playlist_revision":"r1","playlist_poll_interval_seconds":30}""")
        TestHost.pair()
        val player = launchPlayer()
        waitUntil("first playlist", withinMs = 20_000) { !player.inFallbackMode && player.text(R.id.overlayTitle) == "Old" }

        // The poll asks every 30 s, as the sync reply says; the same revision syncs nothing.
        runFor(31_000, stepMs = 200)
        val firstPoll = backend.calls.indexOfFirst { it.path == "/api/player/playlist-revision" }
        assertTrue(firstPoll > 0)
        // The first revision request comes after some other calls, and no sync follows it while
        // the revision stays r1.
        assertTrue(backend.calls.drop(firstPoll).none { it.path == "/api/player/sync" })

        backend.serve("r2", playlist(8, item(22, "New", "text", ad = ""","display_text":"b"""")))
        backend.revisionReply = Backend.json("""{"playlist_revision":"r2","playlist_poll_interval_seconds":30}""")
        waitUntil("new playlist", withinMs = 40_000, stepMs = 200) { player.text(R.id.overlayTitle) == "New" }
        // The sync that picks up r2 still reports the r1 revision the player held.
        assertEquals("r1", backend.syncBodies().last()["playlist_revision"].asString)
    }

    @Test
    fun runsRemoteCommandsAndAcksThemOnTheNextSync() {
        // A file placed in the media cache directory before launch, which clear_cache is expected
        // to remove.
        val cached = File(app.filesDir, "galdalio_media/99_old.mp4").apply { parentFile!!.mkdirs(); writeText("x") }
        val acked = mutableSetOf<Int>()
        val commands = listOf("restart_playback", "clear_cache", "disable", "enable", "reboot_tv", "force_sync")
        // The fake sync records each ack it receives and keeps offering every command not yet
        // acked, with ids 1..6 in list order.
        backend.sync = { req ->
            req.getAsJsonArray("command_acks").forEach { acked.add(it.asJsonObject["id"].asInt) }
            val pending = commands.withIndex().filter { it.index + 1 !in acked }
                .joinToString(",") { """{"id":${it.index + 1},"action":"${it.value}"}""" }
            Backend.json("""{"config_revision":"c1","commands":[$pending]}""")
        }
        TestHost.pair()
        launchPlayer()

        waitUntil("acks sent") { acked.size == 6 }
        val acks = backend.syncBodies().flatMap { it.getAsJsonArray("command_acks") }.map { it.asJsonObject }
            .associate { it["id"].asInt to (it["status"].asString + " " + (it["message"]?.asString ?: "")).trim() }
        // reboot_tv is acked as failed with an "unknown action" message; the other five are acked
        // ok.
        assertEquals(mapOf(1 to "ok", 2 to "ok", 3 to "ok", 4 to "ok", 5 to "failed unknown action", 6 to "ok"), acks)
        assertFalse("clear_cache deletes cached media", cached.exists())
    }

    @Test
    fun offlineWithoutCacheLoopsTheFallbackVideoAndKeepsTryingTheServer() {
        TestHost.online(false)
        TestHost.pair()
        val player = launchPlayer()

        waitUntil("searching") { player.text(R.id.txtNetworkStatus) == app.getString(R.string.network_searching) }
        assertTrue(player.findViewById<View>(R.id.panelNetworkStatus).isShown)
        assertTrue(player.inFallbackMode)
        assertTrue(player.binding.playerView.player!!.isPlaying)
        // While the link looks down, nothing has reached the backend yet.
        assertTrue(backend.calls.isEmpty())
        // The reconnect poll tries the server every 15 s even while the link looks down.
        waitUntil("reconnect try", withinMs = 25_000, stepMs = 50) { backend.syncBodies().isNotEmpty() }
    }

    @Test
    fun welcomeOverlayGoesOnAKeyATapOrItsTimer() {
        TestHost.online(false)
        TestHost.pair()
        fun overlayGone(player: PlayerActivity) = player.findViewById<View>(R.id.panelWelcomeOverlay).visibility == View.GONE

        val byKey = launchPlayer()
        // The centre key on a D-pad is enough to dismiss the overlay.
        byKey.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        waitUntil("key", withinMs = 1_000) { overlayGone(byKey) }

        val byTap = launchPlayer()
        byTap.findViewById<View>(R.id.panelWelcomeOverlay).performClick()
        waitUntil("tap", withinMs = 1_000) { overlayGone(byTap) }

        // Offline, the searching state shortens the 7.5 s timer to 2.2 s after it shows at 3 s.
        val byTimer = launchPlayer()
        runFor(4_500)
        // At 4.5 s the overlay is still up, since it would go at about 5.2 s (shown at 3 s plus
        // 2.2 s).
        assertFalse(overlayGone(byTimer))
        waitUntil("timer", withinMs = 2_000) { overlayGone(byTimer) }
    }

    @Test
    fun offeredUpdateShowsProgressAndHandsTheApkToTheInstaller() {
        // Bytes 0..255 repeated fill the 300 000-byte APK, and the offered checksum is its real
        // SHA-256 in lowercase hex, so the download passes verification.
        val apk = ByteArray(300_000) { it.toByte() }
        backend.files["new.apk"] = apk
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        backend.sync = { Backend.json("""{"no_playlist":true,"app_update":{"update_available":true,"version_code":29,"apk_url":"${backend.url}/files/new.apk","sha256":"$sha"}}""") }
        TestHost.pair()
        val player = launchPlayer()

        waitUntil("installer") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is saved as update_29.apk under the updates path and handed over through the
        // app's FileProvider, with read permission granted.
        assertEquals("content://tv.galdalio.player.fileprovider/updates/update_29.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        runFor(100)
        assertTrue(player.findViewById<View>(R.id.panelUpdateProgress).isShown)
        // The progress text is expected in Persian digits with a Persian percent sign.
        assertEquals("۱۰۰٪", player.text(R.id.txtUpdateProgressPercent))
    }

    @Test
    fun appliesTheStationAndGlobalLook() {
        backend.sync = {
            Backend.json("""{"no_playlist":true,"config":{"id":1,"name":"S","code":"ST1","playback_volume":70},
                "global":{"contact_phone":"02155550000","contact_reserve_text":"Call us","ticker_lines":["فدیسا - Hello"," "],"playback_volume":100}}""")
        }
        TestHost.pair(StationConfig(1, "S", "ST1"))
        val player = launchPlayer()

        waitUntil("phone") { player.text(R.id.txtBgContactPhone) == "02155550000" }
        waitUntil("typed hint") { player.text(R.id.txtBgContactHint) == "Call us" }
        assertEquals(View.VISIBLE, player.binding.tickerView.visibility)
        // The first ticker label is expected to hold only the text after the " - " separator.
        assertEquals("Hello", (player.binding.tickerView.getChildAt(0) as TextView).text.toString())
        waitUntil("station volume") { player.binding.playerView.player?.volume == 0.7f }
    }
}
