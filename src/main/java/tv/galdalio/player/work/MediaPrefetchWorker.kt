/*
 * Runs under WorkManager to download every item of a playlist, which arrives as JSON under
 * KEY_PLAYLIST_JSON, through MediaCacheManager.prefetchPlaylist.
 */
package tv.galdalio.player.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import tv.galdalio.player.data.DevicePlaylist
import tv.galdalio.player.data.MediaCacheManager

/** دانلود پس‌زمینه همهٔ رسانه‌های پلی‌لیست */
class MediaPrefetchWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // With no playlist given there is nothing to fetch, so the work succeeds.
        val json = inputData.getString(KEY_PLAYLIST_JSON) ?: return Result.success()
        val playlist = try {
            Gson().fromJson(json, DevicePlaylist::class.java)
        } catch (_: Exception) {
            // JSON that cannot be parsed ends the work as failed, and WorkManager does not retry
            // it.
            return Result.failure()
        }
        MediaCacheManager(applicationContext).prefetchPlaylist(playlist.items)
        return Result.success()
    }

    companion object {
        const val KEY_PLAYLIST_JSON = "playlist_json"
    }
}
