/*
 * One playback log entry; Gson writes playedAt and durationPlayed under snake_case JSON names.
 */
package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

/**
 * playlist and schedule are optional and default to null.
 */
data class PlaybackLogBody(
    val ad: Int,
    val playlist: Int? = null,
    val schedule: Int? = null,
    @SerializedName("played_at") val playedAt: String,
    @SerializedName("duration_played") val durationPlayed: Int,
    val completed: Boolean,
    val error: String = ""
)
