/*
 * Runs the full-screen player for a playlist of ads. On start it checks for a device token, builds
 * the views and players, and plays either a cached playlist with downloaded media or a bundled
 * fallback video. It then keeps syncing with the server. The network monitor callback, the
 * background sync loop and the reconnect loop call performSync directly; the revision poll calls
 * it only when the revision differs. performSync picks a playlist, applies the daily order and
 * hands it to playPreparedPlaylist, or calls enterFallback. All these paths read and write
 * isOnline, inFallbackMode, currentPlaylist and pendingCommandAcks. setNetworkState shows
 * connectivity on a status bar and a welcome overlay, and remote commands, app updates and
 * playback logs ride along with each sync.
 */
package tv.galdalio.player.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import tv.galdalio.player.GaldalioApp
import tv.galdalio.player.R
import tv.galdalio.player.data.AppUpdateInfo
import tv.galdalio.player.data.CommandAckBody
import tv.galdalio.player.data.DevicePlaylist
import tv.galdalio.player.data.DevicePlaylistItem
import tv.galdalio.player.data.DeviceSyncManager
import tv.galdalio.player.data.MediaCacheManager
import tv.galdalio.player.data.PlaybackLogBody
import tv.galdalio.player.data.PlaybackLogStore
import tv.galdalio.player.data.PlayerGlobalResponse
import tv.galdalio.player.data.PlayerLiveState
import tv.galdalio.player.data.PlaylistRepository
import tv.galdalio.player.data.PlaylistStore
import tv.galdalio.player.data.RemoteCommand
import tv.galdalio.player.data.StationConfig
import tv.galdalio.player.databinding.ActivityPlayerBinding
import tv.galdalio.player.player.FallbackPlayer
import tv.galdalio.player.player.PlayerAudioConfig
import tv.galdalio.player.player.PlaylistPlayer
import tv.galdalio.player.player.TvSlideViews
import tv.galdalio.player.update.AppUpdateManager
import tv.galdalio.player.util.NetworkMonitor
import tv.galdalio.player.util.PersianFont
import tv.galdalio.player.work.MediaPrefetchWorker

class PlayerActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityPlayerBinding
    /**
     * Resolved from the application object on first use; onCreate reads it before anything else to
     * check the device token.
     */
    private val session by lazy { (application as GaldalioApp).session }
    private lateinit var logStore: PlaybackLogStore
    internal lateinit var playlistStore: PlaylistStore
    internal lateinit var mediaCache: MediaCacheManager
    private lateinit var syncManager: DeviceSyncManager
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Null until the token check passes and onCreate creates it, so onDestroy stops it through a
     * safe call even after an early return.
     */
    internal var networkMonitor: NetworkMonitor? = null
    /**
     * Both players stay null until startPlayerLoop runs, so any play or stop before that does
     * nothing.
     */
    private var playlistPlayer: PlaylistPlayer? = null
    private var fallbackPlayer: FallbackPlayer? = null

    private var stationConfig: StationConfig? = null
    private var playerGlobal: PlayerGlobalResponse? = null
    internal var currentPlaylist: DevicePlaylist? = null
    /**
     * Revision of the last playlist applied by performSync; null until the first successful sync,
     * so that sync never counts as a revision change.
     */
    private var lastRevision: String? = null
    private var syncJob: Job? = null
    private var pollJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * Starts true and is overwritten in onCreate with the monitor's reading; the monitor callback,
     * the reconnect poll and a successful sync also change it.
     */
    internal var isOnline = true
    private var cachedFallbackUrl: String? = null
    internal var inFallbackMode = false
    internal var consecutiveOfflineErrors = 0
    /**
     * Replaced after each sync by the server's syncIntervalSeconds times 1000; the loops read
     * these fields on every pass, so a new value applies from the next wait.
     */
    private var syncIntervalMs = 600_000L
    /**
     * Server values are clamped to 30..600 seconds, so this stays between 30_000 and 600_000 ms
     * once a response arrives.
     */
    private var pollIntervalMs = 90_000L
    private var reconnectIntervalMs = 15_000L
    /**
     * Acks queued by handleRemoteCommands, sent with the next sync call and removed only after
     * that call returns.
     */
    private val pendingCommandAcks = mutableListOf<CommandAckBody>()
    private var todayPlayCount = 0
    private var todaySeconds = 0
    /**
     * Guards handleAppUpdate so that a second offer is ignored while a download or install is
     * under way.
     */
    private var updateInProgress = false

    private var networkStateJob: Job? = null
    private var phonePulseAnimator: AnimatorSet? = null
    private var typewriterJob: Job? = null
    /**
     * Lets startTypewriterEffect skip restarting when the same text is still being typed.
     */
    private var currentTypewriterTarget = ""

    /**
     * One-way latch: once set, no call changes the welcome overlay again.
     */
    private var welcomeDismissed = false
    private var dismissJob: Job? = null
    /**
     * Last state passed to setNetworkState; updateNetworkBar chooses its next transition from this
     * value.
     */
    private var currentNetworkState: NetworkUiState = NetworkUiState.HIDDEN

    /**
     * CHECKING and SEARCHING show the bar with a pulsing dot, CONNECTED shows it without the
     * pulse, and HIDDEN removes it.
     */
    internal enum class NetworkUiState { CHECKING, SEARCHING, CONNECTED, HIDDEN }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a stored device token, control passes to the login screen and none of the setup
        // below runs.
        if (session.getDeviceTokenBlocking().isNullOrBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keeps the display awake for as long as this activity is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Shown before the stores and players are created, so the overlay covers the screen while
        // setup and the first sync run.
        initWelcomeOverlay()

        logStore = PlaybackLogStore(this)
        playlistStore = PlaylistStore(this)
        mediaCache = MediaCacheManager(this)
        syncManager = DeviceSyncManager(session, logStore)
        appUpdateManager = AppUpdateManager(this)

        // wasOnline is captured before isOnline is overwritten. UI changes are posted to the main
        // thread, and a reconnect triggers a sync that restarts playback only when in fallback or
        // when nothing is loaded.
        networkMonitor = NetworkMonitor(this) { connected ->
            val wasOnline = isOnline
            isOnline = connected
            runOnUiThread { handleNetworkChange(connected, wasOnline) }
            if (connected) {
                lifecycleScope.launch {
                    performSync(startPlayback = inFallbackMode || currentPlaylist == null)
                }
            }
        }
        networkMonitor?.start()
        // Reads the state directly instead of waiting for the first callback; a null result counts
        // as offline.
        isOnline = networkMonitor?.isOnline() == true
        // isStartup makes an online start run checking, then connected, then hidden, about 2.2 s
        // apart.
        handleNetworkChange(isOnline, null, isStartup = true)

        // Order matters here: config and global UI load first so that startPlayerLoop applies
        // their volumes, and startPlayerLoop must run before any play or fallback call, since
        // those reach the players through safe calls.
        lifecycleScope.launch {
            stationConfig = session.loadConfig()
            val global = session.loadPlayerGlobal()
            if (global != null) applyGlobalUi(global)
            cachedFallbackUrl = session.getFallbackVideoUrl()
            startPlayerLoop()

            val cached = playlistStore.loadCached()
            // Cached media counts only when at least one item's ad file is already downloaded; a
            // stored playlist with no downloaded media goes to fallback instead.
            val hasCachedMedia = cached != null && cached.playlist.items.isNotEmpty() &&
                cached.playlist.items.any { mediaCache.isCached(it.ad) }
            if (hasCachedMedia) {
                playPreparedPlaylist(cached!!.playlist, cached, startFresh = true)
            } else {
                // The network bar is forced only when offline; while online, the fallback is shown
                // quietly until the sync below decides.
                enterFallback(!isOnline)
            }

            // startPlayback is true only when fallback was entered, so a cached playlist that is
            // already playing restarts only if the sync finds another reason.
            performSync(startPlayback = !hasCachedMedia)
            // Each loop waits one full interval before its first pass, so none of them repeats the
            // sync just made.
            startBackgroundSync()
            startPlaylistPoll()
            startReconnectPoll()
        }
    }

    /**
     * Cells in row order, top row first, each row left cell then right cell by their binding
     * names.
     */
    private fun splitCellRoots(): List<FrameLayout> = listOf(
        binding.splitRowTop.cell0.root,
        binding.splitRowTop.cell1.root,
        binding.splitRowBottom.cell0.root,
        binding.splitRowBottom.cell1.root,
    )

    private fun startPlayerLoop() {
        // Gathers every view a slide can draw into, so PlaylistPlayer can switch between video,
        // image, text, split and panel layouts.
        val views = TvSlideViews(
            playerView = binding.playerView,
            imageView = binding.imageView,
            textSlide = binding.textSlide,
            slideBody = binding.slideBody,
            contentQr = binding.contentQr,
            splitStage = binding.splitStage,
            splitRowTop = binding.splitRowTop.root,
            splitRowBottom = binding.splitRowBottom.root,
            splitCells = splitCellRoots(),
            panelAdRight = binding.panelAdRight,
            panelAdRow = binding.panelAdRow,
            panelInfoLeft = binding.panelInfoLeft,
            overlayTitle = binding.overlayTitle,
            overlaySubtitle = binding.overlaySubtitle,
            panelQrRight = binding.panelQrRight,
            overlayQr = binding.overlayQr,
        )
        // While offline, failed items are counted. Two in a row switch to the fallback video. A
        // completed item, or leaving the fallback, resets the count. Errors while online neither
        // count nor reset.
        playlistPlayer = PlaylistPlayer(this, views, mediaCache) { item, sec, completed, error ->
            lifecycleScope.launch { recordPlayback(item, sec, completed, error) }
            if (error != null && !isOnline) {
                consecutiveOfflineErrors++
                if (consecutiveOfflineErrors >= 2) {
                    runOnUiThread { enterFallback(showNetwork = true) }
                }
            } else if (completed) {
                consecutiveOfflineErrors = 0
            }
        }
        fallbackPlayer = FallbackPlayer(this, binding.playerView)
        // Defaults shown until applyGlobalUi replaces the phone number and the hint text with
        // server values.
        binding.txtBgContactPhone.text = "09000000000"
        startPhonePulseAnimation()
        startTypewriterEffect("برای رزرو تماس بگیرید")
        binding.bgContactStrip.visibility = View.VISIBLE
        binding.bottomChrome.visibility = View.VISIBLE
        // Applies the volumes from the config and global settings that onCreate loaded just before
        // this call.
        updateAudioSettings()
    }

    private fun startBackgroundSync() {
        // Cancelling first keeps a single sync loop; while offline it skips the pass but keeps
        // looping.
        syncJob?.cancel()
        syncJob = lifecycleScope.launch {
            while (isActive) {
                delay(syncIntervalMs)
                if (!isOnline) continue
                performSync(startPlayback = false)
            }
        }
    }

    private fun startPlaylistPoll() {
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                delay(pollIntervalMs)
                if (!isOnline) continue
                checkPlaylistRevision()
            }
        }
    }

    /**
     * Asks only for the revision and syncs when it differs. With noPlaylist, a saved revision of
     * "r5" counts as an update and an empty one does not; otherwise a saved "" against a server
     * "r5" counts. Any failure is swallowed and the next poll tries again.
     */
    private suspend fun checkPlaylistRevision() {
        try {
            val revInfo = withContext(Dispatchers.IO) { syncManager.fetchPlaylistRevision() }
            // For example, 10 seconds becomes 30_000 ms and 900 seconds becomes 600_000 ms.
            pollIntervalMs = revInfo.playlistPollIntervalSeconds.coerceIn(30, 600) * 1000L
            val savedRev = session.getPlaylistRevision().orEmpty()
            val hasUpdate = if (revInfo.noPlaylist) savedRev.isNotEmpty()
            else revInfo.playlistRevision != savedRev
            if (hasUpdate) performSync(startPlayback = false)
        } catch (_: Exception) {
        }
    }

    private fun startReconnectPoll() {
        // Does real work only while in fallback or offline. Every 15 s it re-reads the monitor and
        // forces a sync attempt even if the monitor still reports offline.
        reconnectJob?.cancel()
        reconnectJob = lifecycleScope.launch {
            while (isActive) {
                delay(reconnectIntervalMs)
                // Normal online playback skips the pass, so this loop costs nothing while the
                // playlist runs.
                if (!inFallbackMode && isOnline) continue
                val actuallyOnline = networkMonitor?.isOnline() == true
                if (actuallyOnline != isOnline) {
                    isOnline = actuallyOnline
                    runOnUiThread { updateNetworkBar() }
                }
                val shouldRestart = inFallbackMode || currentPlaylist == null
                // forceTry bypasses performSync's offline shortcut, so a request goes out even
                // when isOnline is false.
                performSync(startPlayback = shouldRestart, forceTry = true)
            }
        }
    }

    internal suspend fun performSync(startPlayback: Boolean, forceTry: Boolean = false) {
        // Offline shortcut: if nothing is loaded, it plays the stored playlist as saved, without
        // the daily order, or enters fallback; a playlist already playing is left alone.
        if (!isOnline && !forceTry) {
            if (currentPlaylist == null) {
                val cached = playlistStore.loadCached()
                if (cached != null) {
                    if (inFallbackMode) exitFallback()
                    playPreparedPlaylist(cached.playlist, cached, startPlayback)
                } else {
                    enterFallback(showNetwork = true)
                }
            }
            updateNetworkBar()
            return
        }
        try {
            // Sends a copy of the pending acks. Only those sent are removed after the call returns,
            // so acks from a failed sync, or queued meanwhile, go out with the next attempt.
            val acks = pendingCommandAcks.toList()
            val response = withContext(Dispatchers.IO) {
                // The request carries a snapshot of PlayerLiveState along with the copied acks.
                syncManager.sync(PlayerLiveState.snapshot(), commandAcks = acks)
            }
            pendingCommandAcks.removeAll(acks)
            syncIntervalMs = response.syncIntervalSeconds * 1000L
            pollIntervalMs = response.playlistPollIntervalSeconds.coerceIn(30, 600) * 1000L
            // Updates and commands are handled before the playlist is chosen. A force_sync command
            // runs a nested performSync that finishes before this call picks its own playlist.
            response.appUpdate?.let { handleAppUpdate(it) }
            handleRemoteCommands(response.commands)

            response.config?.let {
                stationConfig = it
                applyStationTheme(it)
            }
            response.global?.let { applyGlobalUi(it) }
            cachedFallbackUrl = session.getFallbackVideoUrl()

            val cached = playlistStore.loadCached()
            // Prefer the server playlist; otherwise keep the locally cached one where allowed
            val playlist = when {
                response.playlistChanged && response.playlist != null -> response.playlist
                !response.noPlaylist && response.playlist != null -> response.playlist
                !response.playlistChanged && cached != null -> cached.playlist
                response.noPlaylist || cached == null -> null
                else -> cached?.playlist
            }

            // The server was reached, so fallback is entered without forcing the network bar.
            if (playlist == null || playlist.items.isEmpty()) {
                enterFallback(showNetwork = false)
                return
            }

            val wasFallback = inFallbackMode
            val stationCode = stationConfig?.code ?: session.getStationCode().orEmpty()
            // The playlist is reordered by station code together with the cached copy; the station
            // code falls back to the session value, then to "".
            val ordered = PlaylistRepository.applyDailyOrder(playlist, stationCode, cached)
            // False on the first sync, because lastRevision is still null.
            val revisionChanged = lastRevision != null && lastRevision != ordered.revision
            val playlistIdSame = currentPlaylist?.id == ordered.id
            // Any one of these restarts from scratch. With the same id and revision, no changed
            // playlist, no fallback and startPlayback false, the running player only gets
            // updatePlaylist and keeps its position.
            val shouldRestartFresh = startPlayback ||
                revisionChanged ||
                currentPlaylist == null ||
                !playlistIdSame ||
                response.playlistChanged && response.playlist != null ||
                wasFallback

            lastRevision = ordered.revision
            // Leaves fallback before starting the playlist so that the fallback video is stopped
            // first.
            if (inFallbackMode) exitFallback()
            playPreparedPlaylist(ordered, cached, startFresh = shouldRestartFresh)
            // Media is prefetched only when the server sent a changed playlist, not on every sync.
            if (response.playlistChanged && response.playlist != null) {
                enqueueMediaPrefetch(ordered)
            }
            // A completed round trip counts as online whatever the monitor last reported.
            isOnline = true
            updateNetworkBar()
        } catch (err: HttpException) {
            if (err.code() == 401) {
                handleSyncOfflineFallback(startPlayback)
                return
            }
            handleSyncOfflineFallback(startPlayback)
        } catch (_: Exception) {
            handleSyncOfflineFallback(startPlayback)
        }
    }

    private suspend fun handleSyncOfflineFallback(startPlayback: Boolean) {
        // Uses the cache only if it has items and at least one item's media is downloaded;
        // otherwise it enters fallback and forces the network bar.
        val cached = playlistStore.loadCached()
        if (cached == null || cached.playlist.items.isEmpty()) {
            enterFallback(showNetwork = true)
            return
        }
        val hasCached = cached.playlist.items.any { mediaCache.isCached(it.ad) }
        if (!hasCached) {
            enterFallback(showNetwork = true)
            return
        }
        val stationCode = stationConfig?.code ?: session.getStationCode().orEmpty()
        val ordered = PlaylistRepository.applyDailyOrder(cached.playlist, stationCode, cached)
        val wasFallback = inFallbackMode
        if (inFallbackMode) exitFallback()
        // Restarts if asked and nothing is loaded yet, or when leaving the fallback, which stopped
        // the player; an already running playlist keeps its position.
        playPreparedPlaylist(ordered, cached, startFresh = wasFallback || startPlayback && currentPlaylist == null)
        // Forced visible even when isOnline is true, because the sync just failed.
        updateNetworkBar(forceShow = true)
    }

    /**
     * Each command queues exactly one ack, "ok" or "failed"; an exception fails only that command
     * and the loop goes on. These acks go out with the next sync, since the current request
     * already copied its list.
     */
    private suspend fun handleRemoteCommands(commands: List<RemoteCommand>) {
        if (commands.isEmpty()) return
        for (cmd in commands) {
            try {
                when (cmd.action) {
                    "restart_playback" -> {
                        val cached = playlistStore.loadCached()
                        // Prefers the playlist already loaded over the stored copy; the ack is
                        // "ok" even when neither exists.
                        val playlist = currentPlaylist ?: cached?.playlist
                        if (playlist != null) playPreparedPlaylist(playlist, cached, startFresh = true)
                        pendingCommandAcks.add(CommandAckBody(cmd.id, "ok"))
                    }
                    "force_sync" -> {
                        // Empty revisions make the server treat the device as needing everything.
                        // The ack is queued before the nested sync, so that sync carries it.
                        session.savePlaylistRevision("")
                        session.saveConfigRevision("")
                        session.saveGlobalRevision("")
                        playlistStore.clearCached()
                        pendingCommandAcks.add(CommandAckBody(cmd.id, "ok"))
                        performSync(startPlayback = true)
                    }
                    "clear_cache" -> {
                        // Clears the stored playlist and downloaded media on the IO dispatcher,
                        // but leaves the playlist that is playing in place.
                        session.savePlaylistRevision("")
                        playlistStore.clearCached()
                        withContext(Dispatchers.IO) { mediaCache.clearAll() }
                        pendingCommandAcks.add(CommandAckBody(cmd.id, "ok"))
                    }
                    "disable" -> {
                        // stationConfig here is the value held before this response's config is
                        // applied, because commands run first in performSync.
                        if (stationConfig?.isActive == false) enterFallback(showNetwork = false)
                        pendingCommandAcks.add(CommandAckBody(cmd.id, "ok"))
                    }
                    "enable" -> pendingCommandAcks.add(CommandAckBody(cmd.id, "ok"))
                    else -> pendingCommandAcks.add(CommandAckBody(cmd.id, "failed", "unknown action"))
                }
            } catch (e: Exception) {
                pendingCommandAcks.add(CommandAckBody(cmd.id, "failed", e.message ?: "error"))
            }
        }
    }

    private fun handleAppUpdate(update: AppUpdateInfo) {
        // When the update is handled, updateInProgress stays true after InstallStarted, so no
        // second download begins, while every other result clears it.
        if (!update.updateAvailable || updateInProgress) return
        updateInProgress = true
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher; showUpdateProgress posts its view changes to the main
            // thread itself.
            val result = appUpdateManager.handleUpdate(update) { percent, _, _ ->
                showUpdateProgress(percent)
            }
            when (result) {
                is AppUpdateManager.UpdateResult.InstallStarted -> {
                    // Leaves the panel on screen for 3 s after the install starts before fading it
                    // out.
                    delay(3000)
                    hideUpdateProgress()
                }
                is AppUpdateManager.UpdateResult.Failed -> {
                    updateInProgress = false
                    hideUpdateProgress()
                }
                else -> {
                    updateInProgress = false
                    hideUpdateProgress()
                }
            }
        }
    }

    private fun showUpdateProgress(percent: Int) {
        runOnUiThread {
            // Hides the network bar so the two panels do not overlap.
            if (binding.panelNetworkStatus.isVisible) binding.panelNetworkStatus.visibility = View.GONE
            // Fades in only on the first progress report; later reports just update the text and
            // the bar.
            if (!binding.panelUpdateProgress.isVisible) {
                binding.panelUpdateProgress.alpha = 0f
                binding.panelUpdateProgress.visibility = View.VISIBLE
                binding.panelUpdateProgress.animate().alpha(1f).setDuration(250).start()
            }
            binding.txtUpdateProgressPercent.text = "${toPersianDigits(percent)}٪"
            binding.progressUpdateBar.progress = percent
            // At 100 percent the status switches from downloading to preparing to install.
            if (percent >= 100) binding.txtUpdateStatus.text = "در حال آماده‌سازی برای نصب..."
            else binding.txtUpdateStatus.text = "در حال دریافت به‌روزرسانی..."
        }
    }

    private fun hideUpdateProgress() {
        runOnUiThread {
            if (binding.panelUpdateProgress.isVisible) {
                binding.panelUpdateProgress.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        binding.panelUpdateProgress.visibility = View.GONE
                        // Alpha is restored after hiding so the view is not left transparent.
                        binding.panelUpdateProgress.alpha = 1f
                    }.start()
            }
        }
    }

    /**
     * Maps ASCII digits to Persian digits and passes other characters through: 45 becomes "۴۵" and
     * -7 becomes "-۷".
     */
    private fun toPersianDigits(number: Int): String {
        val digits = arrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
        return number.toString().map { if (it in '0'..'9') digits[it - '0'] else it }.joinToString("")
    }

    private fun applyGlobalUi(g: PlayerGlobalResponse) {
        playerGlobal = g
        // A null or blank server value keeps the default phone number and hint text.
        binding.txtBgContactPhone.text = g.contactPhone?.takeIf { it.isNotBlank() } ?: "09000000000"
        // Does nothing after the first call, so repeated global updates do not stack animators.
        startPhonePulseAnimation()
        startTypewriterEffect(
            g.contactReserveText?.takeIf { it.isNotBlank() } ?: "برای رزرو تماس بگیرید",
        )
        binding.bgContactStrip.visibility = View.VISIBLE
        val lines = sanitizeTickerLines(g.tickerLines)
        binding.tickerView.setTickerLines(lines, g.tickerSpeedSeconds)
        updateAudioSettings()
    }

    /**
     * Types one character every 48 ms after a 200 ms pause; a 5-character text is complete after
     * about 440 ms. Blank text clears the hint and starts nothing.
     */
    private fun startTypewriterEffect(targetText: String) {
        if (targetText == currentTypewriterTarget && typewriterJob?.isActive == true) return
        currentTypewriterTarget = targetText
        typewriterJob?.cancel()
        if (targetText.isBlank()) {
            binding.txtBgContactHint.text = ""
            return
        }
        typewriterJob = lifecycleScope.launch {
            binding.txtBgContactHint.text = ""
            delay(200L)
            targetText.forEachIndexed { index, _ ->
                binding.txtBgContactHint.text = targetText.substring(0, index + 1)
                delay(48L)
            }
            // Sets the whole text once more after the loop ends.
            binding.txtBgContactHint.text = targetText
        }
    }

    private fun startPhonePulseAnimation() {
        // A single animator serves the activity's whole life; onDestroy cancels it and clears the
        // field.
        if (phonePulseAnimator != null) return
        val target = binding.txtBgContactPhone
        // Each cycle scales 1 to 1.05 to 1 and fades 0.92 to 1 to 0.92 over 2.4 s, repeating
        // forever.
        val scaleX = ObjectAnimator.ofFloat(target, View.SCALE_X, 1f, 1.05f, 1f).apply {
            duration = 2400L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }
        val scaleY = ObjectAnimator.ofFloat(target, View.SCALE_Y, 1f, 1.05f, 1f).apply {
            duration = 2400L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }
        val fade = ObjectAnimator.ofFloat(target, View.ALPHA, 0.92f, 1f, 0.92f).apply {
            duration = 2400L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }
        phonePulseAnimator = AnimatorSet().apply {
            playTogether(scaleX, scaleY, fade)
            start()
        }
    }

    // Strips the brand prefix from ticker lines and drops empty ones
    private fun sanitizeTickerLines(lines: List<String>): List<String> {
        // Matches only at the start of a line: the prefix word, optional spaces, one hyphen, en
        // dash, em dash or colon, then optional spaces.
        val prefix = Regex("^فدیسا\\s*[-–—:]\\s*")
        return lines.map { it.replace(prefix, "").trim() }.filter { it.isNotBlank() }
    }

    /**
     * Stores the config and reapplies the volumes; nothing else is themed here.
     */
    private fun applyStationTheme(cfg: StationConfig) {
        stationConfig = cfg
        updateAudioSettings()
    }

    private fun updateAudioSettings() {
        val global = playerGlobal
        val config = stationConfig
        // Precedence is station config, then global, then 100, clamped to 0..100. A config value
        // of 150 gives 1.0; with no config and a global value of 40, it gives 0.4.
        val mainVolume = (config?.playbackVolume ?: global?.playbackVolume ?: 100).coerceIn(0, 100) / 100f
        val splitEnabled = config?.splitAudioEnabled ?: global?.splitAudioEnabled ?: false
        // The split volume comes only from the global settings and is 0 whenever split audio is
        // disabled.
        val splitVolume = if (splitEnabled) (global?.splitAudioVolume ?: 100) else 0
        val splitVol = splitVolume.coerceIn(0, 100) / 100f
        val audioConfig = PlayerAudioConfig(
            playbackVolume = mainVolume,
            splitAudioVolume = splitVol,
            splitAudioEnabled = splitEnabled,
        )
        playlistPlayer?.updateAudioConfig(audioConfig)
        fallbackPlayer?.setVolume(mainVolume)
    }

    private fun playPreparedPlaylist(
        prepared: DevicePlaylist,
        cached: PlaylistStore.CachedPlaylist?,
        startFresh: Boolean,
    ) {
        // Set at once so that callers and the next sync see the new playlist before the coroutine
        // below runs.
        currentPlaylist = prepared
        lifecycleScope.launch {
            PlayerLiveState.currentPlaylistId = prepared.id
            PlayerLiveState.playlistName = prepared.name
            runPlayPreparedPlaylist(prepared)
        }
        // A fresh start stops the player and starts it again with the new list; otherwise
        // updatePlaylist hands the list to the running player.
        if (startFresh) {
            playlistPlayer?.stop()
            playlistPlayer?.start(prepared)
        } else {
            playlistPlayer?.updatePlaylist(prepared)
        }
    }

    /**
     * Prefers the copied file when it exists and is non-empty. Otherwise it returns the
     * raw-resource URI and copies the resource in the background with a 128 KB buffer, so later
     * calls get the file. The copy is written under a name of its own and renamed once whole, so
     * a copy still running or broken off is never taken for the video.
     */
    private fun localFallbackVideoUri(): String {
        val target = File(filesDir, "galdalio_default.mp4")
        if (target.exists() && target.length() > 0L) return Uri.fromFile(target).toString()
        val fallbackUri = Uri.parse("android.resource://$packageName/${R.raw.galdalio}").toString()
        // Copy the bundled video to local storage for later launches
        lifecycleScope.launch(Dispatchers.IO) {
            val part = File(filesDir, "${target.name}.${System.nanoTime()}.part")
            try {
                resources.openRawResource(R.raw.galdalio).use { input ->
                    BufferedOutputStream(
                        FileOutputStream(part),
                        128 * 1024,
                    ).use { output ->
                        input.copyTo(output)
                    }
                }
                part.renameTo(target)
            } catch (_: Exception) {
            } finally {
                // After a successful rename the part file no longer exists and this does nothing;
                // after a failure it removes the partial copy.
                part.delete()
            }
        }
        return fallbackUri
    }

    /**
     * Stops the playlist, hides every slide and panel view and plays the bundled video in
     * playerView; showNetwork forces the network bar. Each call starts the fallback video again.
     */
    fun enterFallback(showNetwork: Boolean) {
        inFallbackMode = true
        PlayerLiveState.inFallback = true
        PlayerLiveState.currentAdTitle = "ویدیوی پیش‌فرض"
        PlayerLiveState.currentMediaType = "video"
        playlistPlayer?.stop()
        binding.imageView.visibility = View.GONE
        binding.textSlide.visibility = View.GONE
        binding.contentQr.visibility = View.GONE
        binding.panelQrRight.visibility = View.GONE
        binding.panelAdRow.visibility = View.GONE
        binding.panelAdRight.visibility = View.GONE
        binding.panelInfoLeft.visibility = View.GONE
        binding.splitStage.visibility = View.GONE
        binding.fallbackIdle.visibility = View.GONE
        binding.bottomChrome.visibility = View.GONE
        binding.playerView.visibility = View.VISIBLE
        // Plays the bundled local copy; cachedFallbackUrl is not used here.
        fallbackPlayer?.play(localFallbackVideoUri())
        updateNetworkBar(forceShow = showNetwork)
    }

    /**
     * Does nothing outside fallback, and it resets the offline error count so that a fresh run
     * needs two new errors to fall back again.
     */
    private fun exitFallback() {
        if (!inFallbackMode) return
        inFallbackMode = false
        consecutiveOfflineErrors = 0
        PlayerLiveState.inFallback = false
        fallbackPlayer?.stop()
        binding.fallbackIdle.visibility = View.GONE
        binding.playerView.visibility = View.VISIBLE
        binding.bottomChrome.visibility = View.VISIBLE
        updateNetworkBar()
    }

    internal fun setNetworkState(state: NetworkUiState) {
        currentNetworkState = state
        // The welcome overlay mirrors each state first and may schedule its own dismissal from it.
        updateWelcomeStatus(state)

        when (state) {
            NetworkUiState.CHECKING -> {
                binding.panelNetworkStatus.visibility = View.VISIBLE
                binding.networkStatusDot.setBackgroundResource(R.drawable.bg_network_dot_checking)
                binding.txtNetworkStatus.setText(R.string.network_checking)
                PersianFont.applyBold(binding.txtNetworkStatus)
                startBeaconAnimation()
            }
            NetworkUiState.SEARCHING -> {
                binding.panelNetworkStatus.visibility = View.VISIBLE
                binding.networkStatusDot.setBackgroundResource(R.drawable.bg_network_dot_searching)
                binding.txtNetworkStatus.setText(R.string.network_searching)
                PersianFont.applyBold(binding.txtNetworkStatus)
                startBeaconAnimation()
            }
            NetworkUiState.CONNECTED -> {
                binding.panelNetworkStatus.visibility = View.VISIBLE
                binding.networkStatusDot.setBackgroundResource(R.drawable.bg_network_dot_connected)
                binding.txtNetworkStatus.setText(R.string.network_connected)
                PersianFont.applyBold(binding.txtNetworkStatus)
                stopBeaconAnimation()
            }
            NetworkUiState.HIDDEN -> {
                stopBeaconAnimation()
                binding.panelNetworkStatus.visibility = View.GONE
            }
        }
    }

    private fun startBeaconAnimation() {
        // Starts each animation only if none is running, so repeated CHECKING or SEARCHING calls
        // do not restart the pulse.
        if (binding.networkStatusDot.animation == null) {
            val beacon = AnimationUtils.loadAnimation(this, R.anim.network_beacon_pulse)
            binding.networkStatusDot.startAnimation(beacon)
        }
        if (binding.panelNetworkStatus.animation == null) {
            val pulse = AnimationUtils.loadAnimation(this, R.anim.network_pulse)
            binding.panelNetworkStatus.startAnimation(pulse)
        }
    }

    private fun stopBeaconAnimation() {
        binding.networkStatusDot.clearAnimation()
        binding.panelNetworkStatus.clearAnimation()
    }

    private fun handleNetworkChange(online: Boolean, wasOnline: Boolean?, isStartup: Boolean = false) {
        // Cancels any running sequence so that only the latest change drives the bar.
        networkStateJob?.cancel()
        networkStateJob = lifecycleScope.launch {
            if (!online) {
                setNetworkState(NetworkUiState.CHECKING)
                delay(3_000)
                // Reads the field, not the argument, so reconnecting within the 3 s keeps
                // SEARCHING from showing.
                if (!isOnline) setNetworkState(NetworkUiState.SEARCHING)
                return@launch
            }
            if (isStartup) {
                setNetworkState(NetworkUiState.CHECKING)
                delay(2_200)
                setNetworkState(NetworkUiState.CONNECTED)
                delay(2_200)
                setNetworkState(NetworkUiState.HIDDEN)
            } else {
                setNetworkState(NetworkUiState.CONNECTED)
                delay(2_200)
                setNetworkState(NetworkUiState.HIDDEN)
            }
        }
    }

    private fun updateNetworkBar(forceShow: Boolean = false) {
        // While online and not forced, a bar in CHECKING or SEARCHING flashes CONNECTED for 2.2 s
        // before hiding; any other state hides at once.
        if (isOnline && !forceShow) {
            if (currentNetworkState in listOf(NetworkUiState.SEARCHING, NetworkUiState.CHECKING)) {
                networkStateJob?.cancel()
                networkStateJob = lifecycleScope.launch {
                    setNetworkState(NetworkUiState.CONNECTED)
                    delay(2_200)
                    setNetworkState(NetworkUiState.HIDDEN)
                }
            } else {
                setNetworkState(NetworkUiState.HIDDEN)
            }
            return
        }
        // Offline or forced: a hidden bar goes to CHECKING, then after 3 s to SEARCHING or back
        // through CONNECTED; CONNECTED turns to SEARCHING; CHECKING and SEARCHING are left
        // running.
        if (currentNetworkState == NetworkUiState.HIDDEN) {
            networkStateJob?.cancel()
            networkStateJob = lifecycleScope.launch {
                setNetworkState(NetworkUiState.CHECKING)
                delay(3_000)
                // forceShow is captured, so a forced call always ends in SEARCHING.
                if (isOnline && !forceShow) {
                    setNetworkState(NetworkUiState.CONNECTED)
                    delay(2_200)
                    setNetworkState(NetworkUiState.HIDDEN)
                } else {
                    setNetworkState(NetworkUiState.SEARCHING)
                }
            }
        } else if (currentNetworkState == NetworkUiState.CONNECTED) {
            setNetworkState(NetworkUiState.SEARCHING)
        }
    }

    internal suspend fun recordPlayback(item: DevicePlaylistItem, durationSeconds: Int, completed: Boolean, errorMessage: String?) {
        // Logs are dropped when no playlist is loaded, because each entry needs the playlist id
        // and the schedule id.
        val playlist = currentPlaylist ?: return
        logStore.enqueue(
            PlaybackLogBody(
                ad = item.ad.id,
                playlist = playlist.id,
                schedule = playlist.scheduleId,
                playedAt = DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
                durationPlayed = durationSeconds,
                completed = completed,
                error = errorMessage.orEmpty(),
            ),
        )
        todayPlayCount++
        todaySeconds += durationSeconds
    }

    private fun enqueueMediaPrefetch(playlist: DevicePlaylist) {
        // Prefetches by two routes: a WorkManager job carrying the playlist as JSON, and an
        // immediate in-process prefetch on the IO dispatcher.
        val request = OneTimeWorkRequestBuilder<MediaPrefetchWorker>()
            .setInputData(workDataOf(MediaPrefetchWorker.KEY_PLAYLIST_JSON to Gson().toJson(playlist)))
            .build()
        WorkManager.getInstance(this).enqueue(request)
        lifecycleScope.launch(Dispatchers.IO) {
            mediaCache.prefetchPlaylist(playlist.items)
        }
    }

    private fun initWelcomeOverlay() {
        PersianFont.applyBold(binding.txtWelcomeTitle)
        PersianFont.apply(binding.txtWelcomeSubtitle)
        PersianFont.applyBold(binding.txtWelcomeStatus)
        PersianFont.apply(binding.txtWelcomeHint)

        binding.panelWelcomeOverlay.visibility = View.VISIBLE
        binding.panelWelcomeOverlay.alpha = 1f
        // Clickable so that a tap dismisses it; not focusable, so remote keys still reach
        // onKeyDown.
        binding.panelWelcomeOverlay.isClickable = true
        binding.panelWelcomeOverlay.isFocusable = false
        binding.cardWelcome.alpha = 1f
        binding.cardWelcome.scaleX = 1f
        binding.cardWelcome.scaleY = 1f

        // A failure to load an animation is ignored and the overlay stays shown without motion.
        try {
            val enter = AnimationUtils.loadAnimation(this, R.anim.welcome_card_enter)
            binding.cardWelcome.startAnimation(enter)
            val beacon = AnimationUtils.loadAnimation(this, R.anim.network_beacon_pulse)
            binding.welcomeStatusDot.startAnimation(beacon)
        } catch (_: Exception) {
        }

        binding.panelWelcomeOverlay.setOnClickListener { dismissWelcomeOverlay(0) }
        // Auto-dismiss after 7.5 s unless a network state or a key press shortens it.
        dismissWelcomeOverlay(7_500)
    }

    private fun updateWelcomeStatus(state: NetworkUiState) {
        // CHECKING keeps the pending timer, SEARCHING and CONNECTED replace it with 2.2 s and 1.8
        // s, and HIDDEN dismisses at once.
        if (welcomeDismissed) return
        when (state) {
            NetworkUiState.CHECKING -> {
                binding.welcomeStatusDot.setBackgroundResource(R.drawable.bg_network_dot_checking)
                binding.txtWelcomeStatus.setText(R.string.welcome_network_checking)
                binding.txtWelcomeHint.setText(R.string.welcome_hint_preparing)
            }
            NetworkUiState.SEARCHING -> {
                binding.welcomeStatusDot.setBackgroundResource(R.drawable.bg_network_dot_searching)
                binding.txtWelcomeStatus.setText(R.string.welcome_network_searching)
                binding.txtWelcomeHint.setText(R.string.welcome_hint_offline)
                dismissWelcomeOverlay(2_200)
            }
            NetworkUiState.CONNECTED -> {
                binding.welcomeStatusDot.setBackgroundResource(R.drawable.bg_network_dot_connected)
                binding.txtWelcomeStatus.setText(R.string.welcome_network_connected)
                binding.txtWelcomeHint.setText(R.string.welcome_hint_synced)
                dismissWelcomeOverlay(1_800)
            }
            NetworkUiState.HIDDEN -> dismissWelcomeOverlay(0)
        }
    }

    private fun dismissWelcomeOverlay(delayMs: Long) {
        if (welcomeDismissed) return
        // The latest call wins: a 7.5 s timer followed by CONNECTED dismisses 1.8 s after that
        // state.
        dismissJob?.cancel()
        if (delayMs <= 0L) {
            executeDismissWelcomeOverlay()
            return
        }
        dismissJob = lifecycleScope.launch {
            delay(delayMs)
            executeDismissWelcomeOverlay()
        }
    }

    internal fun executeDismissWelcomeOverlay() {
        if (welcomeDismissed) return
        // The latch is set before animating, so timers, taps and keys that arrive during the fade
        // do nothing.
        welcomeDismissed = true
        binding.panelWelcomeOverlay.isClickable = false
        binding.panelWelcomeOverlay.isFocusable = false
        binding.cardWelcome.animate()
            .alpha(0f)
            .scaleX(1.04f)
            .scaleY(1.04f)
            .setDuration(450)
            .start()
        binding.panelWelcomeOverlay.animate()
            .alpha(0f)
            .setDuration(550)
            .withEndAction {
                binding.panelWelcomeOverlay.visibility = View.GONE
                binding.welcomeStatusDot.clearAnimation()
            }
            .start()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Any key dismisses the overlay and is then handled as usual.
        if (!welcomeDismissed) dismissWelcomeOverlay(0)
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Clears the update guard, so a later sync can offer an update again.
        updateInProgress = false
        // Restarts the fallback video if it is not playing on return while in fallback mode.
        if (inFallbackMode && fallbackPlayer?.isPlaying() != true) {
            fallbackPlayer?.play(localFallbackVideoUri())
        }
    }

    override fun onDestroy() {
        dismissJob?.cancel()
        // The login redirect finishes before the layout is inflated
        if (::binding.isInitialized) {
            binding.cardWelcome.animate().cancel()
            binding.panelWelcomeOverlay.animate().cancel()
        }
        // Cancels every loop and animation and stops both players, so no coroutine touches views
        // after destruction.
        networkStateJob?.cancel()
        if (::binding.isInitialized) stopBeaconAnimation()
        syncJob?.cancel()
        pollJob?.cancel()
        reconnectJob?.cancel()
        networkMonitor?.stop()
        playlistPlayer?.stop()
        fallbackPlayer?.stop()
        typewriterJob?.cancel()
        typewriterJob = null
        phonePulseAnimator?.cancel()
        phonePulseAnimator = null
        super.onDestroy()
    }
}
