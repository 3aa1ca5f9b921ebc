/*
 * Suspending PlayerActivity extension that empties the entire media cache.
 */
package tv.galdalio.player.ui

private suspend fun PlayerActivity.runClearMediaCache() {
    mediaCache.clearAll()
}
