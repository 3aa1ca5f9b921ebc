/*
 * Describes one ad entry in a playlist: its order, duration, slot_layout (default "full") and
 * play_audio (default true).
 */
package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

data class DevicePlaylistItem(
    val ad: DeviceAd,
    val order: Int,
    val duration: Int,
    @SerializedName("slot_layout") val slotLayout: String = "full",
    @SerializedName("play_audio") val playAudio: Boolean = true,
)
