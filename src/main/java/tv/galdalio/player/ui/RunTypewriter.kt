package tv.galdalio.player.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun PlayerActivity.runTypewriter(targetText: String, scope: CoroutineScope) {
    // A 10-character text cycles in 850 + 5000 + 350 + 800 = 7000 ms.
    while (scope.isActive) {
        // Scrittura
        for (i in 1..targetText.length) {
            binding.txtBgContactHint.text = targetText.substring(0, i)
            delay(85)
        }
        // Pausa visiva al termine della scrittura
        delay(5000)

        // Cancellazione
        for (i in targetText.length - 1 downTo 0) {
            binding.txtBgContactHint.text = targetText.substring(0, i)
            delay(35)
        }
        // Breve pausa ad effetto svuotato prima di riincominciare
        delay(800)
    }
}
