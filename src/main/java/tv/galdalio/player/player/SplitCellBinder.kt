/*
 * Shows one ad at a time in a single split-screen cell, as an image, a video, text or a QR code,
 * and falls back to a reserve banner. bind() first resets the cell through clear(), then stores
 * the ad and its finish callback and picks the views by media type. The ExoPlayer listener and
 * showFallback share currentAd, onFinishedCallback and hasNotifiedEnd, so each bind reports its
 * end to the caller at most once. After a failure the cell shows the thumbnail, then the display
 * text, then the reserve banner. release() frees the player, and a later video bind builds a new
 * one.
 */
package tv.galdalio.player.player

import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import coil.Coil
import coil.dispose
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import tv.galdalio.player.R
import tv.galdalio.player.data.DeviceAd
import tv.galdalio.player.data.MediaCacheManager
import tv.galdalio.player.data.ServerUrl
import tv.galdalio.player.util.ColorUtils
import tv.galdalio.player.util.PersianFont
import tv.galdalio.player.util.QrGenerator

class SplitCellBinder(
    private val root: FrameLayout,
    private val mediaCache: MediaCacheManager,
) {
    private val playerView: PlayerView = root.findViewById(R.id.cellPlayer)
    private val image: ImageView = root.findViewById(R.id.cellImage)
    private val text: TextView = root.findViewById(R.id.cellText)
    private val title: TextView = root.findViewById(R.id.cellTitle)

    /**
     * Created on the first video bind, then reused by every later bind until release().
     */
    private var exoPlayer: ExoPlayer? = null
    private var currentAd: DeviceAd? = null
    /**
     * Takes the duration in seconds, a success flag and an error text.
     */
    private var onFinishedCallback: ((Int, Boolean, String?) -> Unit)? = null
    /**
     * True once the current bind's outcome has been reported, or when there is nothing to report.
     * bind() sets it back to false after clear().
     */
    private var hasNotifiedEnd = false

    init {
        PersianFont.apply(text)
        PersianFont.applyBold(title)
    }

    fun clear() {
        onFinishedCallback = null
        // Marking the end as already reported and dropping the callback first means late player
        // events from the previous ad cannot report against it; its image loads are cancelled.
        hasNotifiedEnd = true
        currentAd = null
        image.dispose()
        stopPlayer()
        root.setBackgroundColor(Color.BLACK)
        playerView.visibility = View.GONE
        image.visibility = View.GONE
        text.visibility = View.GONE
        title.visibility = View.GONE
        image.setImageDrawable(null)
        text.text = ""
        title.text = ""
    }

    private fun stopPlayer() {
        exoPlayer?.apply {
            stop()
            clearMediaItems()
        }
    }

    /**
     * Leaves the callback and the flag untouched, so this reports nothing. It serves as the end
     * state after a video and as the last fallback.
     */
    fun bindReserveBanner() {
        stopPlayer()
        currentAd = null
        root.setBackgroundColor(Color.BLACK)
        playerView.visibility = View.GONE
        text.visibility = View.GONE
        title.visibility = View.GONE
        text.text = ""
        title.text = ""
        image.visibility = View.VISIBLE
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.setImageResource(R.drawable.ad_reserve_vertical)
    }

    /**
     * @param volume 0f for silent cells (default)
     * @param onFinished (durationSec, success, error?) called at most once per bind
     */
    fun bind(
        ad: DeviceAd,
        volume: Float = 0f,
        onFinished: ((Int, Boolean, String?) -> Unit)? = null,
    ) {
        // clear() drops the previous bind's callback first. It also sets the flag to true, which
        // is why the flag is reset to false afterwards.
        clear()
        currentAd = ad
        onFinishedCallback = onFinished
        hasNotifiedEnd = false

        // An id of -999 means the reserve banner whatever the media type says, and no callback is
        // ever invoked for it.
        if (ad.mediaType == "reserve_banner" || ad.id == -999) {
            bindReserveBanner()
            return
        }

        when (ad.mediaType) {
            "image" -> {
                // A blank URL goes to showFallback, which reports failure at once. A successful
                // image load never invokes the callback.
                val url = mediaCache.resolvePlayUrl(ad)
                if (url.isNullOrBlank()) {
                    showFallback(ad, "no media url")
                    return
                }
                image.visibility = View.VISIBLE
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                val request = ImageRequest.Builder(image.context)
                    .data(url)
                    .target(image)
                    .crossfade(true)
                    .listener(
                        object : ImageRequest.Listener {
                            // Coil calls this asynchronously, so the fallback and its failure
                            // report can arrive after bind() has returned.
                            override fun onError(request: ImageRequest, result: ErrorResult) {
                                showFallback(ad, "image load failed")
                            }
                            override fun onStart(request: ImageRequest) {}
                            override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
                            override fun onCancel(request: ImageRequest) {}
                        }
                    )
                    .build()
                Coil.imageLoader(image.context).enqueue(request)
            }
            "video" -> {
                // The resolved URL is normalized before the blank check, so the check tests the
                // final string.
                val url = ServerUrl.normalizeMediaUrl(mediaCache.resolvePlayUrl(ad))
                if (url.isNullOrBlank()) {
                    showFallback(ad, "no media url")
                    return
                }
                try {
                    playerView.visibility = View.VISIBLE
                    val player = ensureExoPlayer()
                    // Volume, speed and repeat mode are set again on every bind because one player
                    // serves all binds.
                    player.volume = volume
                    player.setPlaybackSpeed(1f)
                    player.repeatMode = Player.REPEAT_MODE_OFF
                    player.stop()
                    player.clearMediaItems()
                    player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
                    player.prepare()
                    player.playWhenReady = true
                } catch (e: Throwable) {
                    Log.e("SplitCellBinder", "Failed to start split player for ad ${ad.id}: ${e.message}", e)
                    showFallback(ad, e.message)
                }
            }
            "text" -> {
                // Colors that fail to parse default to black background and white text.
                root.setBackgroundColor(ColorUtils.parse(ad.bgColor, Color.BLACK))
                text.visibility = View.VISIBLE
                text.text = (ad.displayText ?: "").trim()
                text.setTextColor(ColorUtils.parse(ad.textColor, Color.WHITE))
            }
            "qrcode" -> {
                // If the link is blank, nothing is drawn apart from the black background and the
                // title. The 320 is passed through to QrGenerator.
                val link = (ad.linkUrl ?: "").trim()
                if (link.isNotBlank()) {
                    root.setBackgroundColor(ColorUtils.parse(ad.bgColor, Color.WHITE))
                    image.visibility = View.VISIBLE
                    image.scaleType = ImageView.ScaleType.FIT_CENTER
                    image.setImageBitmap(QrGenerator.bitmapForUrl(link, 320))
                }
            }
        }

        // Reached by every branch that did not return early, so titles overlay video, image, text
        // and QR cells alike.
        if (ad.title.isNotBlank()) {
            title.visibility = View.VISIBLE
            title.text = ad.title
            title.setTextColor(ColorUtils.parse(ad.titleColor, Color.WHITE))
        }
    }

    private fun ensureExoPlayer(): ExoPlayer {
        exoPlayer?.let { return it }
        val player = GaldalioExoPlayer.create(root.context, false).apply {
            repeatMode = Player.REPEAT_MODE_OFF
            setPlaybackSpeed(1f)
            addListener(object : Player.Listener {
                // The duration is the player's milliseconds divided by 1000, so 15400 ms gives 15.
                // coerceAtLeast turns a 500 ms clip's 0 into 1.
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        val ad = currentAd
                        val dur = exoPlayer?.let { (it.duration / 1000).toInt() }
                            ?: ad?.durationSeconds
                            ?: 0
                        // The callback is captured and cleared, and the banner is bound, before
                        // the call. A callback that calls bind() again therefore sets up the new
                        // ad without being overwritten.
                        val cb = onFinishedCallback
                        val wasNotified = hasNotifiedEnd
                        hasNotifiedEnd = true
                        onFinishedCallback = null
                        bindReserveBanner()
                        if (!wasNotified && cb != null) {
                            cb(dur.coerceAtLeast(1), true, null)
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    val ad = currentAd
                    // The error code name is combined with the cause's message, falling back to
                    // the exception's own message.
                    val diagnostics = "${error.errorCodeName}: ${error.cause?.message ?: error.message}"
                    Log.e("SplitCellBinder", "Playback error for ad ${ad?.id}: $diagnostics", error)
                    val cb = onFinishedCallback
                    // The flag is set before showFallback, so showFallback's own report is
                    // skipped. The single report is the cb call below, which carries these
                    // diagnostics.
                    val wasNotified = hasNotifiedEnd
                    hasNotifiedEnd = true
                    onFinishedCallback = null
                    if (ad != null) {
                        showFallback(ad, diagnostics)
                    } else {
                        bindReserveBanner()
                    }
                    if (!wasNotified && cb != null) {
                        cb(0, false, diagnostics)
                    }
                }
            })
        }
        exoPlayer = player
        playerView.player = player
        return player
    }

    /**
     * Stops playback, then shows the first content available: the thumbnail, then the display
     * text, then the reserve banner. After that it reports failure once if nothing has been
     * reported yet.
     */
    private fun showFallback(ad: DeviceAd, errorMsg: String? = null) {
        stopPlayer()
        playerView.visibility = View.GONE
        val thumb = (ad.thumbnail ?: "").trim()
        if (thumb.isNotBlank()) {
            image.visibility = View.VISIBLE
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            val request = ImageRequest.Builder(image.context)
                .data(thumb)
                .target(image)
                .crossfade(true)
                .listener(
                    object : ImageRequest.Listener {
                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            // A failed thumbnail ends on the banner with no second report, because
                            // the flag is already true.
                            bindReserveBanner()
                        }
                        override fun onStart(request: ImageRequest) {}
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
                        override fun onCancel(request: ImageRequest) {}
                    }
                )
                .build()
            Coil.imageLoader(image.context).enqueue(request)
        } else if (!ad.displayText.isNullOrBlank()) {
            root.setBackgroundColor(ColorUtils.parse(ad.bgColor, Color.BLACK))
            text.visibility = View.VISIBLE
            text.text = ad.displayText!!.trim()
            text.setTextColor(ColorUtils.parse(ad.textColor, Color.WHITE))
        } else {
            bindReserveBanner()
        }
        if (!hasNotifiedEnd) {
            hasNotifiedEnd = true
            val cb = onFinishedCallback
            onFinishedCallback = null
            // Without an error message the report says "fallback", with duration 0 and success
            // false.
            cb?.invoke(0, false, errorMsg ?: "fallback")
        }
    }
    /**
     * Returns false when no player has been created.
     */
    fun isPlaying(): Boolean { return exoPlayer?.isPlaying == true }
    fun release() {
        // The view is detached before the player is released, and the field is nulled so the next
        // video bind creates a new player.
        playerView.player = null
        exoPlayer?.apply {
            stop()
            clearMediaItems()
            release()
        }
        exoPlayer = null
    }

}
