package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

/**
 * Infos da estação que o device tá vinculado.
 */
data class StationConfig(
    val id: Int,
    val name: String,
    val code: String,
    val location: String? = null,
    val city: String? = null,
    val orientation: String? = null,
    @SerializedName("screen_width") val screenWidth: Int = 1920,
    @SerializedName("screen_height") val screenHeight: Int = 1080,
    val status: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("app_version") val appVersion: String? = null,

    // Player / tema
    @SerializedName("player_bg_color") val playerBgColor: String? = "#000000",
    @SerializedName("player_text_color") val playerTextColor: String? = "#FFFFFF",
    @SerializedName("player_accent_color") val playerAccentColor: String? = "#93C5FD",
    @SerializedName("player_show_overlay") val playerShowOverlay: Boolean = true,
    @SerializedName("player_footer_text") val playerFooterText: String? = null,

    // Áudio
    @SerializedName("playback_volume") val playbackVolume: Int? = null,
    @SerializedName("split_audio_enabled") val splitAudioEnabled: Boolean? = null
)
