package tv.galdalio.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import tv.galdalio.player.data.PlaybackLogStore
import tv.galdalio.player.data.PlayerLiveState
import tv.galdalio.player.data.PlaylistStore
import tv.galdalio.player.data.StationConfig
import tv.galdalio.player.ui.PlayerActivity

/** The host's side of the tests: the app, its stores emptied, the network, the clock and a backend. */
object TestHost {
    val app get() = RuntimeEnvironment.getApplication() as GaldalioApp
    val gson = Gson()

    /**
     * One backend for the whole run: a server per test could come back on a port that a pooled
     * connection of the app still points at.
     */
    val backend by lazy { Backend() }

    /** The stores are process-wide, so each test starts them empty; the network is up. */
    fun reset() {
        backend.reset()
        ShadowChoreographer.setPaused(true)
        runBlocking {
            app.session.clear()
            PlaylistStore(app).clearCached()
            PlaybackLogStore(app).replaceAll(emptyList())
        }
        PlayerLiveState.clear()
        online(true)
    }

    fun online(up: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        if (!up) return shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
    }

    fun pair(config: StationConfig = StationConfig(1, "Station", "ST1")) = runBlocking {
        app.session.savePair(backend.url, "device-token", config.code, config)
    }

    private val launched = mutableListOf<ActivityController<*>>()

    fun <T : android.app.Activity> launch(type: Class<T>): T = Robolectric.buildActivity(type).setup().also { launched.add(it) }.get()

    fun launchPlayer(): PlayerActivity = launch(PlayerActivity::class.java)

    /**
     * Destroys what the test started: a coroutine of a dead activity that waits on the main looper
     * would otherwise hold the shared DataStores.
     */
    fun finish() {
        launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        launched.clear()
        runFor(200)
    }

    /** Runs the main looper over [ms] of simulated time, giving the IO threads a moment each step. */
    fun runFor(ms: Long, stepMs: Long = 20) {
        var done = 0L
        while (done < ms) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            done += stepMs
        }
    }

    fun waitUntil(what: String, withinMs: Long = 20_000, stepMs: Long = 20, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            if (waited >= withinMs) fail("not within $withinMs ms: $what")
            runFor(stepMs, stepMs)
            waited += stepMs
        }
    }
}

/**
 * A local backend: answers sync, playlist revision and pair from the replies the test sets, serves
 * [files] and records every call.
 */
class Backend : Dispatcher() {
    private val server = MockWebServer().apply { dispatcher = this@Backend; start() }
    val url: String = server.url("").toString().trimEnd('/')
    data class Call(val path: String, val body: String, val auth: String?)

    val calls = java.util.concurrent.CopyOnWriteArrayList<Call>()
    val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    /** Answers each sync from its request body. */
    @Volatile var sync: (JsonObject) -> MockResponse = { json("{}") }
    @Volatile var revisionReply: MockResponse = json("""{"playlist_revision":""}""")
    @Volatile var pairReply: MockResponse = json("{}")
    /** How long a file's reply waits before its headers, to keep a download in flight. */
    @Volatile var fileDelayMs = 0L

    fun reset() {
        calls.clear()
        files.clear()
        sync = { json("{}") }
        revisionReply = json("""{"playlist_revision":""}""")
        pairReply = json("{}")
        fileDelayMs = 0L
    }

    fun syncBodies(): List<JsonObject> =
        calls.filter { it.path == "/api/player/sync" }.map { TestHost.gson.fromJson(it.body, JsonObject::class.java) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        val body = request.body.readUtf8()
        calls.add(Call(path, body, request.getHeader("Authorization")))
        return when {
            path.startsWith("/files/") -> (files[path.removePrefix("/files/")]?.let { MockResponse().setBody(Buffer().write(it)) }
                ?: MockResponse().setResponseCode(404)).setHeadersDelay(fileDelayMs, TimeUnit.MILLISECONDS)
            path == "/api/player/sync" -> sync(TestHost.gson.fromJson(body, JsonObject::class.java))
            path == "/api/player/playlist-revision" -> revisionReply
            path == "/api/player/pair" -> pairReply
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Like the real backend: the playlist goes out while the device's revision differs. */
    fun serve(revision: String, playlist: String, extra: String = "") {
        sync = { req ->
            val sent = req.get("playlist_revision")?.takeUnless { it.isJsonNull }?.asString != revision
            json("""{"playlist_revision":"$revision","playlist_changed":$sent,"playlist_poll_interval_seconds":30""" +
                (if (sent) ""","playlist":$playlist""" else "") + extra + "}")
        }
    }

    companion object {
        fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
    }
}
