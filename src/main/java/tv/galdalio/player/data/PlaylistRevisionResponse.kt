/*
 * Carries the playlist revision check result. Gson fills it from snake_case keys, and any missing
 * field keeps its default.
 */
package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

data class PlaylistRevisionResponse(
    @SerializedName("playlist_revision") val playlistRevision: String = "",
    @SerializedName("no_playlist") val noPlaylist: Boolean = false,
    @SerializedName("playlist_poll_interval_seconds") val playlistPollIntervalSeconds: Int = 90,
)
