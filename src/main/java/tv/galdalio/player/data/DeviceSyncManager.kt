/*
 * Sends one sync request per call, built from the stored revisions, a heartbeat, queued playback
 * logs and command acks, and writes what the server returns back into the session store. The log
 * queue is read before the request and trimmed only after the server reports how many logs it
 * saved. The returned Result carries the server data with its polling intervals clamped.
 * fetchPlaylistRevision is a separate, lighter call that only reads the playlist revision and
 * saves nothing.
 */
package tv.galdalio.player.data

import java.time.Instant
import java.time.format.DateTimeFormatter
import retrofit2.HttpException
import tv.galdalio.player.BuildConfig

class DeviceSyncManager(
    private val session: SessionStore,
    private val logStore: PlaybackLogStore,
) {
    data class Result(
        val config: StationConfig?,
        val global: PlayerGlobalResponse?,
        val playlist: DevicePlaylist?,
        val playlistChanged: Boolean,
        val noPlaylist: Boolean,
        val logsSaved: Int,
        val syncIntervalSeconds: Int,
        val playlistPollIntervalSeconds: Int,
        val appUpdate: AppUpdateInfo?,
        val commands: List<RemoteCommand> = emptyList(),
    )

    /**
     * Una sola petición de sync: heartbeat + revisiones + logs + acks de comandos.
     * Si el servidor rechaza la petición con 400 y se enviaron logs, se descartan y se reintenta sin ellos.
     */
    suspend fun sync(
        heartbeatExtra: Map<String, String> = emptyMap(),
        includeLogs: Boolean = true,
        commandAcks: List<CommandAckBody> = emptyList(),
    ): Result {
        val api = ApiClient.create(session.getServerUrl(), session.getDeviceToken())
        val global = session.loadPlayerGlobal()
        /**
         * The batch size comes from the saved global settings, clamped to 10..200: a value of 500
         * becomes 200 and 5 becomes 10. A missing global or field gives 80.
         */
        val maxLogs = global?.syncMaxLogsPerRequest?.coerceIn(10, 200) ?: 80

        val logs = if (includeLogs) {
            logStore.load().take(maxLogs)
        } else {
            emptyList()
        }

        val req = DeviceSyncRequest(
            appVersion = BuildConfig.VERSION_NAME,
            appVersionCode = BuildConfig.VERSION_CODE,
            configRevision = session.getConfigRevision(),
            globalRevision = session.getGlobalRevision(),
            playlistRevision = session.getPlaylistRevision(),
            heartbeat = HeartbeatBody(
                lastSeenAt = DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
                appVersion = BuildConfig.VERSION_NAME,
                extra = heartbeatExtra,
            ),
            logs = logs,
            commandAcks = commandAcks,
        )

        val res = try {
            api.sync(req)
        } catch (e: HttpException) {
            // Any non-400 error, or a 400 when no logs were sent, is rethrown. Otherwise the whole
            // log queue is cleared, not just the sent batch, and the request is sent once more
            // without logs. A second failure propagates.
            if (e.code() != 400 || logs.isEmpty()) throw e
            logStore.replaceAll(ArrayList())
            api.sync(req.copy(logs = emptyList()))
        }

        res.config?.let { session.saveConfig(it) }
        session.saveConfigRevision(res.configRevision)
        res.global?.let { glob ->
            session.savePlayerGlobal(glob)
            session.saveGlobalRevision(res.globalRevision)
            // The fallback URL is overwritten only when the global settings are active and the URL
            // is non-blank. Otherwise the stored value is kept.
            if (glob.isActive) {
                glob.fallbackVideoUrl?.takeIf { it.isNotBlank() }?.let { session.saveFallbackVideoUrl(it) }
            }
        }
        /**
         * A null playlist revision is stored as an empty string.
         */
        session.savePlaylistRevision(res.playlistRevision ?: "")

        /**
         * Only when logs were included is the server's saved count passed to dropSent.
         */
        if (includeLogs && res.logsSaved > 0) {
            logStore.dropSent(res.logsSaved)
        }

        return Result(
            config = res.config,
            global = res.global,
            playlist = res.playlist,
            playlistChanged = res.playlistChanged,
            noPlaylist = res.noPlaylist,
            logsSaved = res.logsSaved,
            syncIntervalSeconds = res.syncIntervalSeconds.coerceIn(120, 3600),
            playlistPollIntervalSeconds = res.playlistPollIntervalSeconds.coerceIn(30, 600),
            appUpdate = res.appUpdate,
            commands = res.commands,
        )
    }

    suspend fun fetchPlaylistRevision(): PlaylistRevisionResponse {
        // The client is rebuilt from the current server URL and token on each call.
        val api = ApiClient.create(session.getServerUrl(), session.getDeviceToken())
        return api.playlistRevision()
    }
}
