/*
 * Holds the player's device-wide settings, which Gson reads from the server's global response by
 * mapping the snake_case JSON keys to these properties.
 */
package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default value, so a field that is absent from the response keeps the value
 * given here. The interval and speed values are in seconds.
 */
data class PlayerGlobalResponse(
    val revision: String? = null,
    @SerializedName("fallback_video_url") val fallbackVideoUrl: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("contact_phone") val contactPhone: String? = "09120000000",
    @SerializedName("contact_reserve_text") val contactReserveText: String? = "برای رزرو تماس بگیرید",
    @SerializedName("ticker_lines") val tickerLines: List<String> = emptyList(),
    @SerializedName("ticker_speed_seconds") val tickerSpeedSeconds: Int = 45,
    @SerializedName("sync_interval_seconds") val syncIntervalSeconds: Int = 600,
    @SerializedName("playlist_poll_interval_seconds") val playlistPollIntervalSeconds: Int = 90,
    @SerializedName("sync_max_logs_per_request") val syncMaxLogsPerRequest: Int = 80,
    @SerializedName("playback_volume") val playbackVolume: Int = 100,
    @SerializedName("split_audio_enabled") val splitAudioEnabled: Boolean = false,
    @SerializedName("split_audio_volume") val splitAudioVolume: Int = 0,
)
