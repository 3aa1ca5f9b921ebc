/*
 * Plays a playlist on a screen by grouping its items into slides and showing them one after
 * another. Each slide shows either one item full-screen (video through ExoPlayer, image through
 * Coil, text, or a QR code) or several items in a half or quad split through SplitCellBinder.
 * playCurrent picks the slide at slideIndex, a play method shows it and usually arms a timer or
 * watchdog in timedRunnable, and completion, error or timeout reports through onItemFinished and
 * calls next, which advances slideIndex modulo the slide count. All timers run on one main-thread
 * Handler and share the single timedRunnable slot, while prefetching through MediaCacheManager
 * runs on the IO dispatcher; stop releases the player and drops pending callbacks.
 */
package tv.galdalio.player.player

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import coil.Coil
import coil.dispose
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tv.galdalio.player.R
import tv.galdalio.player.data.DevicePlaylist
import tv.galdalio.player.data.DevicePlaylistItem
import tv.galdalio.player.data.MediaCacheManager
import tv.galdalio.player.data.PlayerLiveState
import tv.galdalio.player.data.ServerUrl
import tv.galdalio.player.util.ColorUtils
import tv.galdalio.player.util.QrGenerator
import java.io.File

/**
 * onItemFinished receives the item, the seconds it ran, a success flag and a reason string that is
 * null on a normal finish. Errors pass 0 and false, and watchdog expiries pass true with a reason.
 */
class PlaylistPlayer(
    private val context: Context,
    private val views: TvSlideViews,
    val mediaCache: MediaCacheManager,
    private val onItemFinished: (DevicePlaylistItem, Int, Boolean, String?) -> Unit
) {
    /**
     * Every delayed step (item timers, watchdogs, retries after errors) is posted here on the main
     * thread, so views and the player are touched from the UI thread; stop clears it wholesale.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * cellBinders[i] drives views.splitCells[i], so playSplit's cell index maps straight onto the
     * layout.
     */
    private val cellBinders = views.splitCells.map { SplitCellBinder(it, mediaCache) }
    private var slides: List<PlaylistSlide> = emptyList()
    /**
     * Can point past the end after updatePlaylist shortens the list; playCurrent wraps it back to
     * 0.
     */
    private var slideIndex = 0
    /**
     * Gate checked by playCurrent and next, so callbacks that arrive after stop do nothing.
     */
    private var playing = false
    private var exoPlayer: ExoPlayer? = null
    /**
     * One slot shared by the image/text/QR timer, the split-slide timer and the video watchdog;
     * scheduling any of them replaces the previous one.
     */
    private var timedRunnable: Runnable? = null
    /**
     * The watchdog counts progress only when the position grows by more than 500 ms, so starting
     * at -1 means the first check needs a position of at least 500 ms.
     */
    private var lastObservedPosition: Long = -1L
    private var lastObservedPositionTime: Long = 0L
    private var currentVideoItem: DevicePlaylistItem? = null
    /**
     * Limits the fallback from the resolved URL to the direct stream to one try per video;
     * playVideo resets it.
     */
    private var isRetryingDirectUrl = false
    private var audioConfig: PlayerAudioConfig = PlayerAudioConfig()

    // Coroutine scope for asynchronous pre-fetching
    private val playerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds only the latest prefetchUpcoming job, so a new slide cancels the previous window.
     */
    private var prefetchJob: Job? = null

    // Bumper and Video Management
    private var videosPlayedSinceBumper = 0
    private var isPlayingBumper = false
    /**
     * The raw video is copied into filesDir once and reused. A missing or zero-length file is
     * copied again, under a name of its own that is renamed once whole. If copying throws, the
     * android.resource URI of the raw resource is played directly.
     */
    private val defaultVideoUri: String by lazy {
        val target = File(context.filesDir, "galdalio_default.mp4")
        if (!target.exists() || target.length() <= 0L) {
            try {
                val part = File(context.filesDir, "${target.name}.part")
                context.resources.openRawResource(R.raw.galdalio).use { input ->
                    part.outputStream().buffered().use { output ->
                        input.copyTo(output)
                    }
                }
                part.renameTo(target)
                Uri.fromFile(target).toString()
            } catch (_: Exception) {
                Uri.parse("android.resource://${context.packageName}/${R.raw.galdalio}").toString()
            }
        } else {
            Uri.fromFile(target).toString()
        }
    }

    /**
     * The full-screen player gets the new volume at once; split cells read audioConfig only when
     * playSplit binds them, so their volume changes on the next split slide.
     */
    fun updateAudioConfig(config: PlayerAudioConfig) {
        audioConfig = config
        exoPlayer?.volume = config.playbackVolume
    }

    /**
     * When the items group into no slides, the method returns before setting playing, so nothing
     * is shown and playing keeps whatever value it had.
     */
    fun start(playlist: DevicePlaylist) {
        slides = PlaylistSlideGrouper.group(playlist.items)
        slideIndex = 0
        videosPlayedSinceBumper = 0
        isPlayingBumper = false
        if (slides.isEmpty()) return
        playing = true
        PlayerLiveState.playlistName = playlist.name
        PlayerLiveState.inFallback = false
        // This whole-playlist prefetch is not kept in prefetchJob, so it runs alongside the
        // per-slide prefetches.
        playerScope.launch(Dispatchers.IO) {
            mediaCache.prefetchPlaylist(playlist.items)
        }
        playCurrent()
    }

    /**
     * Swaps the slide list without restarting playback: the media on screen keeps running, and
     * only the overlay text, QR panel and live title are refreshed from whatever slide now sits at
     * slideIndex. An empty new list is ignored and the old one continues.
     */
    fun updatePlaylist(playlist: DevicePlaylist) {
        val newSlides = PlaylistSlideGrouper.group(playlist.items)
        if (newSlides.isEmpty()) return
        slides = newSlides
        PlayerLiveState.playlistName = playlist.name

        if (playing && slideIndex < slides.size) {
            val currentSlide = slides[slideIndex]
            val firstItem = currentSlide.items.firstOrNull() ?: return
            // Items with ad id -999 or media type reserve_banner get the fixed title and subtitle
            // strings below instead of their own.
            val isBumper = firstItem.ad.id == -999 || firstItem.ad.mediaType == "reserve_banner"
            val title = if (isBumper) "رزرو تبلیغات فدیسا تی‌وی" else firstItem.ad.title
            val subtitle = if (isBumper) {
                "پذیرش تبلیغات با بهترین بازدهی"
            } else {
                if (currentSlide.items.size > 1) {
                    // With several items the subtitle lists their titles joined by " · ", cut to
                    // 80 characters.
                    currentSlide.items.joinToString(" · ") { it.ad.title }.take(80)
                } else {
                    firstItem.ad.displayText?.lines()?.firstOrNull()?.trim().orEmpty()
                }
            }
            showInfo(title, subtitle)
            
            // QR code refresh if needed
            val qrAd = currentSlide.items.firstOrNull { it.ad.id != -999 && !it.ad.linkUrl.isNullOrBlank() }
            if (qrAd != null) {
                showQr(qrAd.ad.linkUrl.orEmpty().trim())
            } else {
                hideQr()
            }
            PlayerLiveState.currentAdTitle = title
        }
    }

    /**
     * Delayed next() posts and a pending image load are dropped too, so none of them reaches a
     * later start.
     */
    fun stop() {
        // Cleared first so that next and playCurrent refuse to continue even if a listener fires
        // during teardown.
        playing = false
        handler.removeCallbacksAndMessages(null)
        views.imageView.dispose()
        prefetchJob?.cancel()
        isPlayingBumper = false
        cellBinders.forEach { it.release() }
        // Releasing and nulling the player makes ensureExoPlayer build a fresh one, with its
        // listener, on the next video.
        exoPlayer?.release()
        exoPlayer = null
        currentVideoItem = null
        views.playerView.player = null
    }

    /**
     * Every play method starts here, so each slide begins with the player stopped and emptied, the
     * image request cancelled and all cells cleared.
     */
    private fun hideAllContent() {
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        views.playerView.isVisible = false
        views.imageView.dispose()
        views.imageView.isVisible = false
        views.textSlide.isVisible = false
        views.contentQr.isVisible = false
        views.splitStage.isVisible = false
        cellBinders.forEach { it.clear() }
    }

    private fun showInfo(title: String, subtitle: String) {
        // Reads panelQrRight's current visibility, and hideQr reads the overlay visibility this
        // sets, so callers run showInfo before showQr or hideQr to get the ad row right.
        val hasInfo = !title.isNullOrBlank() || !subtitle.isNullOrBlank()
        views.panelInfoLeft.isVisible = hasInfo
        views.panelAdRow.isVisible = hasInfo || views.panelQrRight.isVisible
        views.panelAdRight.isVisible = hasInfo || views.panelQrRight.isVisible
        views.overlayTitle.text = title
        views.overlayTitle.isVisible = !title.isNullOrBlank()
        views.overlaySubtitle.text = subtitle
        views.overlaySubtitle.isVisible = !subtitle.isNullOrBlank()
    }

    private fun showQr(link: String) {
        views.panelQrRight.isVisible = true
        views.panelAdRow.isVisible = true
        views.panelAdRight.isVisible = true
        // The corner QR is 256 px; playQrcode draws a 640 px one for the main content.
        views.overlayQr.setImageBitmap(QrGenerator.bitmapForUrl(link, 256))
    }

    private fun hideQr() {
        views.panelQrRight.isVisible = false
        // After the QR panel is hidden, the ad row stays only if a title or subtitle is still
        // showing.
        views.panelAdRow.isVisible = views.overlayTitle.isVisible || views.overlaySubtitle.isVisible
        views.panelAdRight.isVisible = views.overlayTitle.isVisible || views.overlaySubtitle.isVisible
    }

    /**
     * Hides the previous slide's QR before dispatching. Any layout other than half or quad uses
     * only the slide's first item, so further items in a full slide are not shown.
     */
    private fun playCurrent() {
        if (!playing || slides.isEmpty()) return
        if (slideIndex >= slides.size) {
            slideIndex = 0
        }
        val slide = slides[slideIndex]
        hideQr()
        
        // Start pre-fetching upcoming media files
        prefetchUpcoming()

        when (slide.layout) {
            "half", "quad" -> playSplit(slide)
            else -> {
                val item = slide.items.first()
                playFull(item)
            }
        }
    }

    /**
     * Worked example with 3 slides at index 2: the window is slides[0] and slides[1], plus the
     * current slide. With 2 slides the second neighbour is the current slide, so the count > 2
     * guard skips it; with 1 slide all three refer to the same slide.
     */
    private fun prefetchUpcoming() {
        if (slides.isEmpty()) return
        val count = slides.size
        // Prefetch next slide, slide after next (if exists), and current slide in background
        val nextSlide1 = slides[(slideIndex + 1) % count]
        val nextSlide2 = slides[(slideIndex + 2) % count]
        val currentSlide = slides[slideIndex]
        
        prefetchJob?.cancel()
        // Only video and image ads with a non-blank URL are fetched; text and QR items need no
        // media.
        prefetchJob = playerScope.launch(Dispatchers.IO) {
            // Next 1
            nextSlide1.items.forEach { item ->
                if (item.ad.mediaType in listOf("video", "image") && !item.ad.url.isNullOrBlank()) {
                    mediaCache.prefetchAd(item.ad)
                }
            }
            // Next 2
            if (count > 2) {
                nextSlide2.items.forEach { item ->
                    if (item.ad.mediaType in listOf("video", "image") && !item.ad.url.isNullOrBlank()) {
                        mediaCache.prefetchAd(item.ad)
                    }
                }
            }
            // Current
            currentSlide.items.forEach { item ->
                if (item.ad.mediaType in listOf("video", "image") && !item.ad.url.isNullOrBlank()) {
                    mediaCache.prefetchAd(item.ad)
                }
            }
        }
    }

    private fun playFull(item: DevicePlaylistItem) {
        hideQr()
        when (item.ad.mediaType) {
            "video" -> playVideo(item)
            "image" -> playImage(item)
            "text" -> playText(item)
            "qrcode" -> playQrcode(item)
            else -> {
                // An unknown media type is reported as failed with 0 seconds and the player moves
                // on at once, with no delay.
                onItemFinished(item, 0, false, "unsupported")
                next()
            }
        }
    }

    /**
     * finishedItems is keyed by ad id and makes sure each ad is reported at most once per slide,
     * whether its cell, the last video or the slide timer reports it first. Two items with the
     * same ad id are therefore reported only once.
     */
    private fun playSplit(slide: PlaylistSlide) {
        hideBackgroundForSplit()
        val cells = if (slide.layout == "quad") 4 else 2
        views.splitRowBottom.isVisible = slide.layout == "quad"
        val splitAudioEnabled = audioConfig.splitAudioEnabled
        val splitAudioVolume = audioConfig.splitAudioVolume
        val finishedItems = mutableSetOf<Int>()
        
        // Number of cells whose end the slide waits for; only video cells count, since only they
        // get an onFinished callback.
        var pendingVideos = 0
        // Every cell callback lowers the count, even for an ad already reported. When it reaches
        // zero the slide timer is cancelled, the other items are reported as successes with their
        // own duration (at least 1), and the player advances. Until then the overlay title lists
        // only the unfinished items.
        fun onCellVideoFinished(item: DevicePlaylistItem, dur: Int, ok: Boolean, err: String?) {
            if (finishedItems.add(item.ad.id)) {
                onItemFinished(item, dur, ok, err)
            }
            pendingVideos--
            if (pendingVideos <= 0) {
                cancelWatchdog()
                // Report other items in the slide simultaneously
                slide.items.forEach { slideItem ->
                    if (finishedItems.add(slideItem.ad.id)) {
                        onItemFinished(slideItem, slideItem.duration.coerceAtLeast(1), true, null)
                    }
                }
                next()
            } else {
                val activeTitle = slide.items.filter { !finishedItems.contains(it.ad.id) }.joinToString(" · ") { it.ad.title }.take(80)
                if (activeTitle.isNotBlank()) {
                    views.overlayTitle.text = activeTitle
                }
            }
        }

        // A half slide with one item puts it in cell 0 and a reserve banner in cell 1; a reserve
        // item fills both cells and waits on no video.
        if (slide.layout == "half" && slide.items.size == 1) {
            // Create 50/50 mix: Ad on left, Reserve Banner on right
            val item = slide.items[0]
            val isReserveBanner = item.ad.id == -999 || item.ad.mediaType == "reserve_banner"
            if (isReserveBanner) {
                cellBinders[0].bindReserveBanner()
                cellBinders[1].bindReserveBanner()
            } else {
                val isVideo = item.ad.mediaType == "video"
                if (isVideo) pendingVideos = 1
                cellBinders[0].bind(
                    item.ad,
                    if (splitAudioEnabled && item.playAudio) splitAudioVolume else 0f,
                    onFinished = { dur: Int, ok: Boolean, err: String? -> onCellVideoFinished(item, dur, ok, err) }.takeIf { isVideo }
                )
                cellBinders[1].bindReserveBanner()
            }
        } else {
            // Count all videos before binding so early callbacks see the full total
            views.splitCells.forEachIndexed { index, _ ->
                if (index < cells && index < slide.items.size) {
                    val item = slide.items[index]
                    if (item.ad.mediaType == "video" && item.ad.id != -999) pendingVideos++
                }
            }
            // Cells beyond the layout or beyond the item count are cleared, e.g. a quad slide with
            // 3 items clears cell 3, and a half slide with 3 items uses cells 0 and 1 and clears 2
            // and 3.
            views.splitCells.forEachIndexed { index, _ ->
                if (index < cells && index < slide.items.size) {
                    val item = slide.items[index]
                    val isVideo = item.ad.mediaType == "video" && item.ad.id != -999
                    // Only cell 0 may play sound, and only if split audio is enabled and the item
                    // asks for audio; the other cells are muted at volume 0.
                    val audioEnabled = index == 0 && splitAudioEnabled && item.playAudio
                    cellBinders[index].bind(
                        item.ad,
                        if (audioEnabled) splitAudioVolume else 0f,
                        onFinished = { dur: Int, ok: Boolean, err: String? -> onCellVideoFinished(item, dur, ok, err) }.takeIf { isVideo }
                    )
                } else {
                    cellBinders[index].clear()
                }
            }
        }
        
        // Update displayed info on player banner
        val firstItem = slide.items.first()
        val isBumper = firstItem.ad.id == -999 || firstItem.ad.mediaType == "reserve_banner"
        val title = if (isBumper) "رزرو تبلیغات فدیسا تی‌وی" else firstItem.ad.title
        val subtitle = if (isBumper) {
            "پذیرش تبلیغات با بهترین بازدهی"
        } else {
            if (slide.items.size > 1) {
                slide.items.joinToString(" · ") { it.ad.title }.take(80)
            } else {
                firstItem.ad.displayText?.lines()?.firstOrNull().orEmpty()
            }
        }
        showInfo(title, subtitle)
        PlayerLiveState.currentAdTitle = title
        // Reserve or id -999 slides are reported to live state as an image, whatever their stored
        // media type.
        PlayerLiveState.currentMediaType = if (isBumper) "image" else firstItem.ad.mediaType
        
        val qrAd = slide.items.firstOrNull { it.ad.id != -999 && !it.ad.linkUrl.isNullOrBlank() }
        // No else branch is needed, because playCurrent already hid the QR panel before calling
        // here.
        if (qrAd != null) {
            showQr(qrAd.ad.linkUrl.orEmpty().trim())
        }
        
        // Longer watchdog when the slide has videos, otherwise the slide's own duration
        scheduleSlideEnd(slide, hasVideos = pendingVideos > 0, finishedItemIds = finishedItems)
    }

    private fun hideBackgroundForSplit() {
        hideAllContent()
        views.splitStage.isVisible = true
    }

    private fun hideBackground() = hideAllContent()

    /**
     * resolvePlayUrl picks the URL to play and normalizeMediaUrl turns it into a playable path; a
     * blank result is reported as failed and the player advances after 1 second.
     */
    private fun playVideo(item: DevicePlaylistItem) {
        hideBackground()
        views.playerView.isVisible = true
        isRetryingDirectUrl = false
        
        val url = mediaCache.resolvePlayUrl(item.ad)
        val cachePath = ServerUrl.normalizeMediaUrl(url)
        if (cachePath.isNullOrBlank()) {
            onItemFinished(item, 0, false, "no media url")
            handler.postDelayed({ next() }, 1000L)
            return
        }
        val firstLine = item.ad.displayText?.lines()?.firstOrNull()?.trim().orEmpty()
        showInfo(item.ad.title, firstLine)
        if (!item.ad.linkUrl.isNullOrBlank()) {
            showQr(item.ad.linkUrl.orEmpty().trim())
        } else {
            hideQr()
        }
        
        currentVideoItem = item
        PlayerLiveState.currentAdTitle = item.ad.title
        PlayerLiveState.currentMediaType = item.ad.mediaType
        // The watchdog starts from the larger of the item and ad durations, at least 30, plus 30 s
        // and at most 3600, e.g. item 20 and ad 45 give 75 s, and 10 and 0 give 60 s. It is
        // re-armed once the real duration is known.
        val estimatedDuration = maxOf(item.duration, item.ad.durationSeconds).coerceAtLeast(30)
        scheduleVideoWatchdog((estimatedDuration + 30).coerceAtMost(3600))

        try {
            ensureExoPlayer()
            // The reference check avoids re-attaching the same player to the view for every video.
            if (views.playerView.player !== exoPlayer) {
                views.playerView.player = exoPlayer
            }
            exoPlayer?.apply {
                setPlaybackSpeed(1.0f)
                repeatMode = Player.REPEAT_MODE_OFF
                volume = audioConfig.playbackVolume
                // Stopping and clearing before setMediaItem makes sure the previous video cannot
                // keep playing under the new item.
                stop()
                clearMediaItems()
                setMediaItem(MediaItem.fromUri(Uri.parse(cachePath)))
                prepare()
                playWhenReady = true
            }
        } catch (e: Exception) {
            // A setup failure cancels the watchdog so it cannot also report this item, then
            // advances after 1.5 s.
            cancelWatchdog()
            onItemFinished(item, 0, false, e.message)
            handler.postDelayed({ next() }, 1500L)
        }
    }

    /**
     * Plays the default video under the isPlayingBumper flag, which makes the listener and the
     * watchdog simply call next instead of reporting an item. The watchdog is fixed at 40 s, and a
     * setup failure skips straight to the following slide.
     */
    private fun playBumperVideo() {
        isPlayingBumper = true
        hideBackground()
        views.playerView.isVisible = true
        showInfo("فدیسا تی‌وی", "")
        PlayerLiveState.currentAdTitle = "ویدیو پیش‌فرض فدیسا"
        PlayerLiveState.currentMediaType = "video"
        scheduleVideoWatchdog(40)

        try {
            ensureExoPlayer()
            if (views.playerView.player !== exoPlayer) {
                views.playerView.player = exoPlayer
            }
            exoPlayer?.apply {
                setPlaybackSpeed(1.0f)
                repeatMode = Player.REPEAT_MODE_OFF
                volume = audioConfig.playbackVolume
                stop()
                clearMediaItems()
                setMediaItem(MediaItem.fromUri(Uri.parse(defaultVideoUri)))
                prepare()
                playWhenReady = true
            }
        } catch (e: Exception) {
            cancelWatchdog()
            isPlayingBumper = false
            videosPlayedSinceBumper = 0
            if (slides.isNotEmpty()) {
                slideIndex = (slideIndex + 1) % slides.size
                playCurrent()
            }
        }
    }

    /**
     * Once ExoPlayer knows the real length, the watchdog is re-armed at that length plus 30 s and
     * at least 45 s, e.g. a 12 s clip gets 45 s and a 120 s clip gets 150 s. The bumper keeps its
     * fixed 40 s.
     */
    private fun checkAndUpdateVideoDuration() {
        val duration = exoPlayer?.duration ?: -1L
        if (duration > 0 && !isPlayingBumper) {
            val realDurationSeconds = (duration / 1000).toInt()
            scheduleVideoWatchdog((realDurationSeconds + 30).coerceAtLeast(45))
        }
    }

    /**
     * The player and its single listener are built once and reused for every video until stop
     * releases them.
     */
    private fun ensureExoPlayer() {
        if (exoPlayer == null) {
            exoPlayer = GaldalioExoPlayer.create(context).apply {
                addListener(object : Player.Listener {
                    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                        checkAndUpdateVideoDuration()
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            Player.STATE_READY -> {
                                checkAndUpdateVideoDuration()
                            }
                            Player.STATE_ENDED -> {
                                cancelWatchdog()
                                if (isPlayingBumper) {
                                    this@PlaylistPlayer.next()
                                } else {
                                    currentVideoItem?.let { item ->
                                        val dur = exoPlayer?.let { (it.duration / 1000).toInt() } ?: item.duration
                                        onItemFinished(item, dur.coerceAtLeast(1), true, null)
                                        this@PlaylistPlayer.next()
                                    }
                                }
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        cancelWatchdog()
                        val item = currentVideoItem
                        // Combines the error code name with the cause's message, or the error's
                        // own message when there is no cause, for both the log and the failure
                        // report.
                        val msg = "${error.errorCodeName}: ${error.cause?.message ?: error.message}"
                        Log.e("PlaylistPlayer", "Playback error for ad ${item?.ad?.id} (${item?.ad?.title}): $msg", error)
                        
                        // A bumper error is not reported for any item; the playlist resumes after
                        // 1 second.
                        if (isPlayingBumper) {
                            isPlayingBumper = false
                            handler.postDelayed({ this@PlaylistPlayer.next() }, 1000L)
                            return
                        }

                        // If this was a cached file, fallback to direct streaming url once
                        if (item != null && !isRetryingDirectUrl) {
                            val directUrl = ServerUrl.normalizeMediaUrl(item.ad.url)
                            if (!directUrl.isNullOrBlank()) {
                                isRetryingDirectUrl = true
                                mediaCache.invalidateAdCache(item.ad)
                                Log.w("PlaylistPlayer", "Playback error on ad ${item.ad.id}, falling back to direct stream: $directUrl")
                                try {
                                    val estimatedDuration = maxOf(item.duration, item.ad.durationSeconds).coerceAtLeast(30)
                                    // Not capped here, but scheduleVideoWatchdog clamps every
                                    // value to 15 to 3600 s.
                                    scheduleVideoWatchdog(estimatedDuration + 30)
                                    exoPlayer?.apply {
                                        stop()
                                        clearMediaItems()
                                        setMediaItem(MediaItem.fromUri(Uri.parse(directUrl)))
                                        prepare()
                                        playWhenReady = true
                                    }
                                    return
                                } catch (e: Exception) {
                                    Log.e("PlaylistPlayer", "Fallback to stream failed: ${e.message}")
                                }
                            }
                        }
                        
                        // A final failure reports 0 seconds with the error text and advances after
                        // 1.5 s.
                        item?.let { onItemFinished(it, 0, false, msg) }
                        handler.postDelayed({ this@PlaylistPlayer.next() }, 1500L)
                    }
                })
            }
        }
    }

    /**
     * Removes whatever timedRunnable holds, so it also cancels image, text and split timers, not
     * only video watchdogs.
     */
    private fun cancelWatchdog() {
        timedRunnable?.let { handler.removeCallbacks(it) }
        timedRunnable = null
    }

    /**
     * When the watchdog fires for a video, it extends itself while the player is still active, has
     * not reached the last 1.5 s, and has made progress within 25 s. Otherwise it reports the item
     * and advances. Example: fired at 40 s of a 120 s video that is playing gives an extension of
     * 80 + 20 = 100 s; a position stuck for 25 s ends the item.
     */
    private fun scheduleVideoWatchdog(durationSeconds: Int) {
        cancelWatchdog()
        lastObservedPosition = -1L
        lastObservedPositionTime = System.currentTimeMillis()
        
        // A 0 s estimate becomes 15 s and a 5000 s estimate becomes 3600 s.
        val watchdogSeconds = durationSeconds.coerceIn(15, 3600)
        val runnable = object : Runnable {
            override fun run() {
                if (isPlayingBumper) {
                    Log.w("PlaylistPlayer", "Bumper watchdog expired, resuming playlist...")
                    next()
                    return
                }

                // With no current item the watchdog ends silently and does not advance.
                val item = currentVideoItem ?: return
                val player = exoPlayer
                
                if (player != null) {
                    val current = player.currentPosition
                    val total = player.duration
                    val now = System.currentTimeMillis()
                    
                    // Position advanced by more than 500 ms since the last observation
                    val isProgressing = current > (lastObservedPosition + 500)
                    if (isProgressing) {
                        lastObservedPosition = current
                        lastObservedPositionTime = now
                    }
                    
                    val timeSinceLastProgress = now - lastObservedPositionTime
                    // Buffering or loading counts as active even without progress, but the 25 s
                    // stall limit still applies.
                    val isActive = isProgressing || player.isPlaying || player.playbackState == Player.STATE_BUFFERING || player.isLoading
                    
                    // If still active and hasn't stalled for more than 25 seconds:
                    if (isActive && (total <= 0 || current < total - 1500) && timeSinceLastProgress < 25000) {
                        // Extend by the remaining time (at least 10s) plus 20s, or 25s when the duration is unknown
                        val extra = if (total > current) {
                            ((total - current) / 1000).toInt().coerceAtLeast(10) + 20
                        } else {
                            25
                        }
                        Log.i("PlaylistPlayer", "Video ${item.ad.id} still active (pos=${current/1000}s, dur=${total/1000}s, idle=${timeSinceLastProgress/1000}s), extending watchdog by ${extra}s")
                        // Stored again so cancelWatchdog can still find and remove the extended
                        // post.
                        timedRunnable = this
                        handler.postDelayed(this, extra * 1000L)
                        return
                    }
                }

                Log.w("PlaylistPlayer", "Video watchdog expired for ad ${item.ad.id} (${item.ad.title}), advancing...")
                // An expiry is reported as a success with the item's own duration and a
                // watchdog_timeout reason.
                onItemFinished(item, item.duration, true, "watchdog_timeout")
                next()
            }
        }
        
        timedRunnable = runnable
        handler.postDelayed(runnable, watchdogSeconds * 1000L)
    }

    private fun playImage(item: DevicePlaylistItem) {
        hideBackground()
        PlayerLiveState.currentAdTitle = item.ad.title
        PlayerLiveState.currentMediaType = item.ad.mediaType
        views.imageView.isVisible = true
        // With no URL the item is skipped without any onItemFinished report.
        val url = mediaCache.resolvePlayUrl(item.ad) ?: run {
            next()
            return
        }
        val firstLine = item.ad.displayText?.lines()?.firstOrNull()?.trim().orEmpty()
        showInfo(item.ad.title, firstLine)
        if (!item.ad.linkUrl.isNullOrBlank()) {
            showQr(item.ad.linkUrl.orEmpty().trim())
        } else {
            hideQr()
        }
        val imageView = views.imageView
        // The display timer starts only in onSuccess, so a slow load lengthens the time the slide
        // is on screen rather than shortening the image's own time.
        val loader = Coil.imageLoader(imageView.context)
        val request = ImageRequest.Builder(imageView.context)
            .data(url)
            .target(imageView)
            .crossfade(true)
            .listener(object : ImageRequest.Listener {
                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    scheduleTimedEnd(item)
                }

                override fun onError(request: ImageRequest, result: ErrorResult) {
                    // A failed load is reported with 0 seconds and the throwable's message, and
                    // the player advances at once.
                    onItemFinished(item, 0, false, result.throwable.message)
                    next()
                }
            })
            .build()
        loader.enqueue(request)
    }

    private fun playText(item: DevicePlaylistItem) {
        hideBackground()
        PlayerLiveState.currentAdTitle = item.ad.title
        PlayerLiveState.currentMediaType = item.ad.mediaType
        val ad = item.ad
        // ColorUtils.parse falls back to black background and white text when the ad's colours are
        // missing or cannot be parsed.
        views.textSlide.setBackgroundColor(ColorUtils.parse(ad.bgColor, Color.BLACK))
        views.textSlide.isVisible = true
        views.slideBody.text = ad.displayText.orEmpty().trim()
        views.slideBody.setTextColor(ColorUtils.parse(ad.textColor, Color.WHITE))
        showInfo(ad.title, "")
        if (!ad.linkUrl.isNullOrBlank()) {
            showQr(ad.linkUrl.orEmpty().trim())
        } else {
            hideQr()
        }
        scheduleTimedEnd(item)
    }

    private fun playQrcode(item: DevicePlaylistItem) {
        hideBackground()
        val ad = item.ad
        val link = ad.linkUrl.orEmpty().trim()
        // A QR slide without a link is reported as failed and skipped immediately.
        if (link.isBlank()) {
            onItemFinished(item, 0, false, "no link")
            next()
            return
        }
        views.textSlide.setBackgroundColor(ColorUtils.parse(ad.bgColor, Color.parseColor("#0f172a")))
        views.textSlide.isVisible = true
        views.slideBody.text = ""
        views.contentQr.isVisible = true
        // The main area shows a 640 px QR while the corner panel shows the same link at 256 px,
        // and the subtitle spells the link out.
        views.contentQr.setImageBitmap(QrGenerator.bitmapForUrl(link, 640))
        showInfo(ad.title, link)
        showQr(link)
        scheduleTimedEnd(item)
    }

    /**
     * Durations below 1 second are raised to 1, so a 0 s item shows for 1 s before being reported
     * as a success.
     */
    private fun scheduleTimedEnd(item: DevicePlaylistItem) {
        timedRunnable?.let { handler.removeCallbacks(it) }
        val duration = item.duration.coerceAtLeast(1)
        timedRunnable = Runnable {
            onItemFinished(item, duration, true, null)
            next()
        }
        handler.postDelayed(timedRunnable!!, duration * 1000L)
    }

    /**
     * Without videos the slide lasts its own duration, at least 1 s. With videos it lasts that
     * duration, at least 5 s, plus 25 s and at most 3600 s, e.g. a 10 s slide gets 35 s. When it
     * fires, any item not yet in finishedItemIds is reported with its own duration.
     */
    private fun scheduleSlideEnd(
        slide: PlaylistSlide,
        hasVideos: Boolean = false,
        finishedItemIds: MutableSet<Int> = mutableSetOf()
    ) {
        timedRunnable?.let { handler.removeCallbacks(it) }
        val duration = if (hasVideos) {
            (slide.durationSeconds.coerceAtLeast(5) + 25).coerceAtMost(3600)
        } else {
            slide.durationSeconds.coerceAtLeast(1)
        }
        timedRunnable = Runnable {
            if (hasVideos && cellBinders.any { it.isPlaying() }) {
                Log.i("PlaylistPlayer", "Split cell still actively playing, extending slide watchdog by 15s")
                // While any cell is still playing, the timer re-arms with the same full duration
                // and keeps the shared finishedItemIds, so items already reported are not reported
                // again.
                scheduleSlideEnd(slide, hasVideos = true, finishedItemIds = finishedItemIds)
                return@Runnable
            }

            slide.items.forEach { item ->
                if (finishedItemIds.add(item.ad.id)) {
                    val d = item.duration.coerceAtLeast(1)
                    onItemFinished(item, d, true, if (hasVideos) "split_watchdog_timeout" else null)
                }
            }
            next()
        }
        handler.postDelayed(timedRunnable!!, duration * 1000L)
    }

    /**
     * Both branches advance slideIndex modulo the slide count, e.g. index 2 of 3 goes to 0;
     * leaving a bumper also resets the bumper state before playing the next slide.
     */
    private fun next() {
        if (!playing) return
        
        if (isPlayingBumper) {
            isPlayingBumper = false
            videosPlayedSinceBumper = 0
            if (slides.isNotEmpty()) {
                slideIndex = (slideIndex + 1) % slides.size
                playCurrent()
            }
            return
        }

        if (slides.isNotEmpty()) {
            slideIndex = (slideIndex + 1) % slides.size
            playCurrent()
        }
    }
}
