/*
 * Waits delayMillis, then dismisses the welcome overlay.
 */
package tv.galdalio.player.ui

import kotlinx.coroutines.delay

private suspend fun PlayerActivity.runDismissWelcomeOverlay(delayMillis: Long) {
    // Cancelling here skips the dismissal.
    delay(delayMillis)

    executeDismissWelcomeOverlay()
}
