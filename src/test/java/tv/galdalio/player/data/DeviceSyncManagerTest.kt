package tv.galdalio.player.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import tv.galdalio.player.Backend
import tv.galdalio.player.TestHost
import tv.galdalio.player.TestHost.app

/** One sync request out, its reply stored. */
@RunWith(RobolectricTestRunner::class)
class DeviceSyncManagerTest {
    private val backend = TestHost.backend
    private val session get() = app.session
    private val logs by lazy { PlaybackLogStore(app) }
    private val manager by lazy { DeviceSyncManager(session, logs) }

    private fun log(ad: Int) = PlaybackLogBody(ad = ad, playedAt = "2026-12-17T10:00:00Z", durationPlayed = 5, completed = true)

    @Before
    fun setUp() {
        TestHost.reset()
        TestHost.pair()
    }

    @Test
    fun sendsHeartbeatLogsAcksAndRevisionsAndStoresTheReply() = runBlocking {
        session.saveConfigRevision("c0")
        session.savePlaylistRevision("p0")
        logs.replaceAll(listOf(log(100), log(101), log(102)))
        backend.sync = {
            Backend.json("""{"config":{"id":1,"name":"Renamed","code":"ST1"},"config_revision":"c1",
                "global":{"fallback_video_url":"https://cdn.example/f.mp4"},"global_revision":"g1",
                "playlist_revision":"p1","logs_saved":2,"sync_interval_seconds":60,"playlist_poll_interval_seconds":900}""")
        }

        val result = manager.sync(mapOf("model" to "tv"), commandAcks = listOf(CommandAckBody(5, "failed", "boom")))

        val call = backend.calls.single()
        assertEquals("Device device-token", call.auth)
        val body = backend.syncBodies().single()
        assertEquals(28, body["version_code"].asInt)
        assertEquals(listOf(100, 101, 102), body.getAsJsonArray("playback_logs").map { it.asJsonObject["ad"].asInt })
        assertEquals("""[{"id":5,"status":"failed","message":"boom"}]""", body["command_acks"].toString())
        assertTrue(body.getAsJsonObject("heartbeat").has("seen_at"))
        assertEquals("tv", body.getAsJsonObject("heartbeat").getAsJsonObject("extra")["model"].asString)
        assertEquals(listOf("c0", "p0"), listOf(body["config_revision"].asString, body["playlist_revision"].asString))
        assertTrue(!body.has("global_revision"))

        assertEquals(listOf("c1", "g1", "p1"), listOf(session.getConfigRevision(), session.getGlobalRevision(), session.getPlaylistRevision()))
        assertEquals("Renamed", session.loadConfig()!!.name)
        assertEquals("https://cdn.example/f.mp4", session.getFallbackVideoUrl())
        assertEquals("the two saved logs are dropped", listOf(102), logs.load().map { it.ad })
        assertEquals(listOf(120, 600), listOf(result.syncIntervalSeconds, result.playlistPollIntervalSeconds))
    }

    @Test
    fun aRefusedBatchIsDroppedAndRetriedOnceWhileARefusalWithoutLogsIsThrown() = runBlocking {
        logs.replaceAll(listOf(log(1)))
        backend.sync = { req -> Backend.json("{}", if (req.getAsJsonArray("playback_logs").size() > 0) 400 else 200) }
        manager.sync()
        assertEquals(listOf(1, 0), backend.syncBodies().map { it.getAsJsonArray("playback_logs").size() })
        assertTrue(logs.load().isEmpty())

        backend.sync = { Backend.json("{}", 400) }
        try {
            manager.sync()
            fail("a 400 without logs is thrown")
        } catch (e: HttpException) {
            assertEquals(400, e.code())
        }
        assertEquals(3, backend.syncBodies().size)
    }

    @Test
    fun logsPerRequestAreClampedFromTheStoredGlobalSettings() = runBlocking {
        logs.replaceAll(List(250) { log(it) })
        for ((limit, sent) in listOf(500 to 200, 5 to 10)) {
            session.savePlayerGlobal(PlayerGlobalResponse(syncMaxLogsPerRequest = limit))
            manager.sync()
            assertEquals(sent, backend.syncBodies().last().getAsJsonArray("playback_logs").size())
        }
    }
}
