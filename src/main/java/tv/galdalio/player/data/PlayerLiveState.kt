/*
 * Keeps the latest playback status in one process-wide object and flattens it into a string map
 * for status reports. The fields are volatile so that a write on one thread is seen by readers on
 * other threads.
 */
package tv.galdalio.player.data

import android.os.Build

/** آخرین وضعیت پخش */
object PlayerLiveState {
    @Volatile
    var currentAdTitle: String = ""

    @Volatile
    var currentMediaType: String = ""

    @Volatile
    var playlistName: String = ""

    @Volatile
    var currentPlaylistId: Int = 0

    @Volatile
    var inFallback: Boolean = false

    /**
     * The model, online and in_fallback entries are always present. The three text fields are
     * added only when they are non-blank, and currentPlaylistId is never included.
     */
    fun snapshot(): Map<String, String> = buildMap {
        put("model", Build.MODEL)
        put("online", "true")
        if (currentAdTitle.isNotBlank()) put("current_ad", currentAdTitle)
        if (currentMediaType.isNotBlank()) put("current_media_type", currentMediaType)
        if (playlistName.isNotBlank()) put("playlist_name", playlistName)
        put("in_fallback", inFallback.toString())
    }

    fun clear() {
        currentAdTitle = ""
        currentMediaType = ""
        playlistName = ""
        currentPlaylistId = 0
        inFallback = false
    }
}
