/*
 * Plays one media URL on a loop in a PlayerView, building a single ExoPlayer through
 * GaldalioExoPlayer.create on the first play and reusing it afterwards. A playback error
 * schedules, on the main-thread handler, a replay of lastUrl 2000 ms later. stop() cancels pending
 * retries, releases the player and clears lastUrl, so the next play() builds a fresh player.
 * Volume is kept in currentVolume so it carries over to a recreated player.
 */
package tv.galdalio.player.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import tv.galdalio.player.data.ServerUrl

/**
 * Video player using ExoPlayer (Media3) that loops a single URL in a [PlayerView]
 * and retries the last URL two seconds after a playback error.
 */
class FallbackPlayer(
    private val context: Context,
    private val playerView: PlayerView,
) {
    private var exoPlayer: ExoPlayer? = null
    private var lastUrl: String? = null
    private var currentVolume = 1f
    private val handler = Handler(Looper.getMainLooper())

    fun setVolume(volume: Float) {
        // Out-of-range input is clamped, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        val safeVolume = volume.coerceIn(0f, 1f)
        currentVolume = safeVolume
        exoPlayer?.volume = safeVolume
    }

    fun play(url: String) {
        lastUrl = url
        // lastUrl keeps the raw url, so a retry normalizes it again; when normalizeMediaUrl
        // returns null the raw string is played unchanged.
        val resolvedUrl = ServerUrl.normalizeMediaUrl(url) ?: url
        playerView.visibility = View.VISIBLE

        if (exoPlayer == null) {
            val player = GaldalioExoPlayer.create(context)
            player.repeatMode = Player.REPEAT_MODE_ONE
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Log.e("FallbackPlayer", "Playback error: ${error.message}", error)
                    handler.postDelayed({
                        // The retry runs only while a player still exists; play() then reloads the
                        // same URL from the start.
                        exoPlayer?.let {
                            lastUrl?.takeIf { it.isNotBlank() }?.let { u -> play(u) }
                        }
                    }, 2000)
                }
            })
            exoPlayer = player
        }
        // Attached on every play: a stopped playlist player detaches whatever the view holds.
        playerView.player = exoPlayer

        exoPlayer?.apply {
            volume = currentVolume
            // Stopping and clearing first makes a new URL replace the current item rather than
            // queue behind it.
            stop()
            clearMediaItems()
            setMediaItem(MediaItem.fromUri(Uri.parse(resolvedUrl)))
            prepare()
            playWhenReady = true
        }
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
        playerView.player = null
        lastUrl = null
    }

    fun isPlaying() = exoPlayer?.isPlaying == true
}
