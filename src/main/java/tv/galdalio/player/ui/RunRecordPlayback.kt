/*
 * Suspending wrapper that forwards one item's playback duration, completion flag and optional
 * error to recordPlayback.
 */
package tv.galdalio.player.ui

import tv.galdalio.player.data.DevicePlaylistItem

private suspend fun PlayerActivity.runRecordPlayback(
    item: DevicePlaylistItem,
    actualDuration: Int,
    wasComplete: Boolean,
    errorMessage: String?
) {
    recordPlayback(
        item,
        actualDuration,
        wasComplete,
        errorMessage
    )
}
