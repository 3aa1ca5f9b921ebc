package tv.galdalio.player.player

import tv.galdalio.player.data.DevicePlaylistItem

/**
 * One screen of the playlist: its layout ("full", "half" or "quad") and the
 * items shown on it. Lasts as long as its longest item, at least one second.
 */
data class PlaylistSlide(
    val layout: String,
    val items: List<DevicePlaylistItem>,
) {
    /**
     * For item durations 5 and 12 this gives 12. With no items, or only durations below 1, it
     * gives 1.
     */
    val durationSeconds: Int
        get() = items.maxOfOrNull { it.duration }?.coerceAtLeast(1) ?: 1
}
