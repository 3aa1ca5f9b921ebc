/*
 * Holds one playlist sent to a device, read through Gson, with its optional schedule_id, revision
 * and ad items.
 */
package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

data class DevicePlaylist(
    val id: Int,
    val name: String,
    val shuffle: Boolean,
    @SerializedName("schedule_id") val scheduleId: Int? = null,
    val revision: String? = null,
    val items: List<DevicePlaylistItem> = emptyList(),
)
