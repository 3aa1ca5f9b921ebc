/*
 * Moves the network banner through CHECKING, CONNECTED, SEARCHING and HIDDEN, either for the
 * startup check or for a later connectivity change.
 */
package tv.galdalio.player.ui

import kotlinx.coroutines.delay
import tv.galdalio.player.ui.PlayerActivity.NetworkUiState

private suspend fun PlayerActivity.runNetworkChange(isStartup: Boolean, online: Boolean) {
    if (isStartup) {
        // Verifica iniziale della connessione all'avvio
        setNetworkState(NetworkUiState.CHECKING)
        delay(2800L)

        // A null monitor counts as offline.
        isOnline = networkMonitor?.isOnline() == true
        if (isOnline) {
            setNetworkState(NetworkUiState.CONNECTED)
            delay(2200L)
            setNetworkState(NetworkUiState.HIDDEN)
            return
        } else {
            // Connessione assente: resta in ricerca
            setNetworkState(NetworkUiState.SEARCHING)
            return
        }
    } else {
        // Cambio rete dinamico
        if (online) {
            // Any reconnect resets the offline error streak.
            consecutiveOfflineErrors = 0
            setNetworkState(NetworkUiState.CONNECTED)
            delay(2200L)
            setNetworkState(NetworkUiState.HIDDEN)
        } else {
            // Perdita di rete: attende prima di segnalarla e passare al fallback
            setNetworkState(NetworkUiState.CHECKING)
            delay(3500L)
            
            // Reads the field, not online, after the 3.5 s wait; if it is true by then, the banner
            // stays CHECKING.
            if (!isOnline) {
                setNetworkState(NetworkUiState.SEARCHING)
                // Fallback is entered only when already in fallback or no playlist is loaded.
                if (inFallbackMode || currentPlaylist == null) {
                    enterFallback(true)
                }
            }
        }
    }
}
