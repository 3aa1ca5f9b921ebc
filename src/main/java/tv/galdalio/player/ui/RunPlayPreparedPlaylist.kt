/*
 * Groups the prepared items into slides and caches the playlist with one ad id per slide, taken
 * from each slide's first item.
 */
package tv.galdalio.player.ui

import tv.galdalio.player.data.DevicePlaylist
import tv.galdalio.player.player.PlaylistSlideGrouper

internal suspend fun PlayerActivity.runPlayPreparedPlaylist(prepared: DevicePlaylist) {
    val groupedSlides = PlaylistSlideGrouper.group(prepared.items)
    playlistStore.saveCached(
        prepared,
        groupedSlides.map { slide -> slide.items.first().ad.id }
    )
}
