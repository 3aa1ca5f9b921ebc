/*
 * Syncs, passing true when in fallback mode or no playlist exists.
 */
package tv.galdalio.player.ui

private suspend fun PlayerActivity.runOnCreateSync() {
    performSync(inFallbackMode || currentPlaylist == null)
}
