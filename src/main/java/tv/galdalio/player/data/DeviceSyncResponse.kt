/*
 * Holds the server's reply to a device sync: sync and playlist polling intervals, server time, and
 * optional config, global settings and playlist, each with its own revision string. It also
 * carries flags for a changed or absent playlist, a count of saved logs, an optional app update
 * and remote commands.
 */
package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an instance can be built with no arguments: syncing every 600
 * seconds, polling the playlist every 90 seconds, and no commands.
 */
data class DeviceSyncResponse(
    @SerializedName("sync_interval_seconds") val syncIntervalSeconds: Int = 600,
    @SerializedName("playlist_poll_interval_seconds") val playlistPollIntervalSeconds: Int = 90,
    @SerializedName("server_time") val serverTime: String? = null,
    val config: StationConfig? = null,
    @SerializedName("config_revision") val configRevision: String? = null,
    val global: PlayerGlobalResponse? = null,
    @SerializedName("global_revision") val globalRevision: String? = null,
    val playlist: DevicePlaylist? = null,
    @SerializedName("playlist_revision") val playlistRevision: String? = null,
    @SerializedName("playlist_changed") val playlistChanged: Boolean = false,
    @SerializedName("no_playlist") val noPlaylist: Boolean = false,
    @SerializedName("logs_saved") val logsSaved: Int = 0,
    @SerializedName("app_update") val appUpdate: AppUpdateInfo? = null,
    val commands: List<RemoteCommand> = emptyList(),
)
