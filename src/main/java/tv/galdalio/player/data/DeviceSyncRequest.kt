/*
 * Carries what a device sends in one sync request: its app version and version code, the config,
 * global and playlist revisions it holds, an optional heartbeat, playback logs and command
 * acknowledgements, each under its snake_case JSON key.
 */
package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

data class DeviceSyncRequest(
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("version_code") val appVersionCode: Int,
    @SerializedName("config_revision") val configRevision: String? = null,
    @SerializedName("global_revision") val globalRevision: String? = null,
    @SerializedName("playlist_revision") val playlistRevision: String? = null,
    val heartbeat: HeartbeatBody? = null,
    @SerializedName("playback_logs") val logs: List<PlaybackLogBody> = emptyList(),
    @SerializedName("command_acks") val commandAcks: List<CommandAckBody> = emptyList(),
)
