/*
 * Keeps ad media in an app-private directory so playback can use a local copy, and falls back to
 * the remote URL while a background download fills the cache. Each cached file is named from the
 * ad id plus a prefix of a SHA-256 key over id, checksum and normalized URL, so a new URL or
 * checksum maps to a new file. Lookups go through a path index that is rechecked against the disk
 * each time. Downloads for the same key share one Deferred, at most two run at once, and each is
 * written to a .tmp file, checked, then renamed into place. The index, job map, semaphore and HTTP
 * client sit in the companion object, so every instance of the class shares them.
 */
package tv.galdalio.player.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

class MediaCacheManager(context: Context) {
    /**
     * Created on construction. Other methods handle a missing directory because listFiles then
     * returns null and they use ?.
     */
    val dir: File = File(context.filesDir, "galdalio_media").apply { mkdirs() }
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Move files from the legacy cacheDir/galdalio_media into the files directory
        try {
            val legacyDir = File(context.cacheDir, "galdalio_media")
            if (legacyDir.exists() && legacyDir.isDirectory) {
                // Zero-length legacy files are left where they are. When a file with the same name
                // already exists in the new directory, the new copy wins and the legacy file is
                // deleted.
                legacyDir.listFiles()?.forEach { legacyFile ->
                    if (legacyFile.isFile && legacyFile.length() > 0) {
                        val newFile = File(dir, legacyFile.name)
                        if (!newFile.exists()) {
                            legacyFile.renameTo(newFile)
                        } else {
                            legacyFile.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Legacy cache migration warning: ${e.message}")
        }
    }

    /**
     * This is not a pure query: localFileFor can delete a short file and can add an entry to the
     * index.
     */
    fun isCached(ad: DeviceAd): Boolean = localFileFor(ad) != null

    fun resolvePlayUrl(ad: DeviceAd): String? {
        // If completely cached, play local file instantly
        val local = localFileFor(ad)
        if (local != null && local.exists() && local.length() > 0) {
            return Uri.fromFile(local).toString()
        }
        
        // Fallback to streaming directly from remote URL
        val normalized = ServerUrl.normalizeMediaUrl(ad.url)
        // Only video and image ads are cached. Any other media type is streamed every time.
        if (!normalized.isNullOrBlank() && ad.mediaType in listOf("video", "image")) {
            // Start a background prefetch so later plays use the local copy
            prefetchScope.launch {
                prefetchAd(ad)
            }
        }
        return normalized
    }

    /**
     * Returns the indexed file if it still passes validation. Otherwise it tries the file path
     * derived from the current key and records that path in the index when it is valid.
     */
    fun localFileFor(ad: DeviceAd): File? {
        val key = cacheKey(ad)
        
        // 1. Check in-memory index first for fast retrieval
        index[key]?.let { indexedPath ->
            val file = File(indexedPath)
            if (isValidMediaFile(file, ad)) {
                return file
            }
        }
        
        // 2. Check target file on disk
        val targetFile = targetFile(ad)
        if (isValidMediaFile(targetFile, ad)) {
            index[key] = targetFile.absolutePath
            return targetFile
        }
        
        return null
    }

    /**
     * Size is only a lower bound. With mediaSize 5000, a 3000-byte file is deleted and rejected,
     * while a 6000-byte file is accepted. With mediaSize null or 0, any non-empty file is
     * accepted.
     */
    private fun isValidMediaFile(file: File, ad: DeviceAd): Boolean {
        if (!file.exists() || !file.isFile) return false
        val actualSize = file.length()
        if (actualSize <= 0L) return false
        
        val expectedSize = ad.mediaSize ?: 0L
        if (expectedSize > 0L && actualSize < expectedSize) {
            // Incomplete download, delete corrupt file
            file.delete()
            return false
        }
        return true
    }

    /**
     * Deletes every file for this ad id, including a .tmp file being written. It does not touch
     * downloadJobs, so a download already in progress for this ad keeps running.
     */
    fun invalidateAdCache(ad: DeviceAd) {
        try {
            val key = cacheKey(ad)
            index.remove(key)
            // The underscore keeps ids apart: for id 7 the prefix "7_" matches "7_ab12.mp4" but
            // not "17_…" or "70_…".
            val prefix = "${ad.id}_"
            val files = dir.listFiles { _, name -> name.startsWith(prefix) }
            files?.forEach { it.delete() }
            Log.i(TAG, "Invalidated local cache for ad ${ad.id} (${ad.title})")
        } catch (e: Exception) {
            Log.w(TAG, "Error invalidating cache for ad ${ad.id}: ${e.message}")
        }
    }

    /**
     * Returns the cached file, or null for unsupported types, blank URLs or a failed download.
     * Concurrent callers for the same key all receive the result of the single shared download.
     */
    suspend fun prefetchAd(ad: DeviceAd): File? = withContext(Dispatchers.IO) {
        if (ad.mediaType !in listOf("video", "image") || ad.url.isNullOrBlank()) {
            return@withContext null
        }
        
        // Return instantly if already cached
        localFileFor(ad)?.let { return@withContext it }

        val key = cacheKey(ad)
        
        // Check if there is already a download task running for this ad
        downloadJobs[key]?.let { existingJob ->
            return@withContext existingJob.await()
        }

        // The download runs in prefetchScope rather than the caller's scope, so cancelling one
        // waiting caller does not abort the shared download. Rechecking the cache after getting a
        // permit covers a file finished while this job waited. Registering it atomically lets
        // callers that arrive together share one download.
        val downloadJob = downloadJobs.computeIfAbsent(key) {
            prefetchScope.async {
                downloadSemaphore.withPermit {
                    // Perform double check inside permit
                    localFileFor(ad) ?: downloadToFile(ad)
                }
            }
        }
        
        // The await rethrows any exception the shared download throws, and it is rethrown to every
        // caller waiting on it.
        try {
            downloadJob.await()
        } finally {
            // The entry is removed even on failure, so a later call starts a fresh attempt instead
            // of awaiting a finished Deferred; a newer download under the same key stays.
            downloadJobs.remove(key, downloadJob)
        }
    }

    /**
     * Ads are prefetched one after another, because each prefetchAd is awaited before the next
     * starts. runCatching keeps one failing ad from stopping the rest of the playlist.
     */
    suspend fun prefetchPlaylist(items: List<DevicePlaylistItem>) = withContext(Dispatchers.IO) {
        items
            .map { it.ad }
            .filter { ad -> ad.mediaType in listOf("video", "image") && !ad.url.isNullOrBlank() }
            .forEach { ad ->
                runCatching { prefetchAd(ad) }
            }
    }

    /**
     * Runs while holding a semaphore permit. It returns the target file only after the body has
     * been written and has passed the size and checksum checks.
     */
    private suspend fun downloadToFile(ad: DeviceAd): File? = withContext(Dispatchers.IO) {
        val normalized = ServerUrl.normalizeMediaUrl(ad.url) ?: return@withContext null
        val target = targetFile(ad)
        
        // Final safety check
        if (isValidMediaFile(target, ad)) {
            index[cacheKey(ad)] = target.absolutePath
            return@withContext target
        }

        // The temporary name is the target name plus ".tmp". A leftover from an interrupted run is
        // removed first so the new copy does not append to it.
        val tmp = File(dir, "${target.name}.tmp")
        if (tmp.exists()) tmp.delete()

        try {
            val request = Request.Builder().url(normalized).build()
            // execute() blocks, which is acceptable on the IO dispatcher. use closes the response
            // and its body on every exit path, including the early returns.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Download failed for ad ${ad.id} (${ad.title}): HTTP ${response.code}")
                    return@withContext null
                }
                val body = response.body ?: return@withContext null
                
                // Stream the body to the temporary file in 128 KB chunks
                BufferedInputStream(body.byteStream(), 128 * 1024).use { input ->
                    BufferedOutputStream(tmp.outputStream(), 128 * 1024).use { output ->
                        input.copyTo(output, bufferSize = 128 * 1024)
                        output.flush()
                    }
                }
            }

            // An empty response body counts as a failure, so no zero-length file ever reaches the
            // cache.
            if (!tmp.exists() || tmp.length() <= 0L) {
                tmp.delete()
                return@withContext null
            }

            // Size integrity check
            val expectedSize = ad.mediaSize ?: 0L
            // Same lower-bound rule as isValidMediaFile. Checking it here keeps a short download
            // from ever being renamed into place.
            if (expectedSize > 0L && tmp.length() < expectedSize) {
                Log.w(TAG, "Ad ${ad.id} file size mismatch (got ${tmp.length()}, expected $expectedSize)")
                tmp.delete()
                return@withContext null
            }

            // Files whose checksum does not match are discarded
            val expectedChecksum = ad.mediaChecksum?.trim()
            // A checksum is verified only when it has 64 characters, the length of a hex SHA-256.
            // A checksum of any other length is not verified, but it still changes the cache key.
            if (!expectedChecksum.isNullOrBlank() && expectedChecksum.length == 64) {
                val calculatedChecksum = calculateSha256(tmp)
                if (!calculatedChecksum.equals(expectedChecksum, ignoreCase = true)) {
                    Log.w(TAG, "Ad ${ad.id} checksum mismatch (expected $expectedChecksum, got $calculatedChecksum)")
                    tmp.delete()
                    return@withContext null
                }
            }

            // Cleanly rename tmp to target
            if (target.exists()) target.delete()
            // If the rename fails, or the renamed file is missing or empty, the download counts as
            // failed and null is returned.
            if (!tmp.renameTo(target) || !target.exists() || target.length() <= 0L) {
                tmp.delete()
                return@withContext null
            }

            // Update index
            index[cacheKey(ad)] = target.absolutePath

            // Remove older cached files of this ad
            val prefix = "${ad.id}_"
            // Files for this ad from an earlier URL or checksum have other names, so they are
            // deleted here. Names ending in .tmp are skipped.
            dir.listFiles { _, name -> name.startsWith(prefix) && !name.endsWith(".tmp") }?.forEach { oldFile ->
                if (oldFile.name != target.name) {
                    oldFile.delete()
                }
            }

            Log.d(TAG, "Cached ad ${ad.id} (${ad.title}) to ${target.name}")
            target
        } catch (e: Exception) {
            Log.w(TAG, "Download exception for ad ${ad.id}: ${e.message}")
            if (tmp.exists()) tmp.delete()
            null
        }
    }

    /**
     * Builds the name as id, underscore, the first 12 hex characters of the key, then the
     * extension. For id 42 and ".../clip.MP4?x=1" this gives "42_<12 hex>.mp4".
     */
    fun targetFile(ad: DeviceAd): File {
        val extension = extractExtension(ad.url, ad.mediaType)
        val key = cacheKey(ad).take(12)
        return File(dir, "${ad.id}_$key$extension")
    }

    /**
     * Query and fragment are cut off before taking the text after the last dot. For "…/b.webm#t"
     * the result is ".webm". For "host.net/clip" the text after the dot is "net/clip", which
     * contains '/', so it falls back to the media-type default.
     */
    private fun extractExtension(url: String?, mediaType: String?): String {
        val clean = url
            ?.substringBefore('?')
            ?.substringBefore('#')
            ?.substringAfterLast('.', "")
            ?.lowercase()

        if (!clean.isNullOrBlank() && clean.length in 2..5 && clean.all { it.isLetterOrDigit() }) {
            return ".$clean"
        }

        return when (mediaType) {
            "video" -> ".mp4"
            "image" -> ".jpg"
            else -> ".bin"
        }
    }

    /**
     * Produces a 64-character lowercase hex string. When normalizeMediaUrl returns null, the raw
     * URL or an empty string is hashed in its place.
     */
    fun cacheKey(ad: DeviceAd): String {
        val source = ServerUrl.normalizeMediaUrl(ad.url) ?: ad.url.orEmpty()
        val checksum = ad.mediaChecksum?.trim().orEmpty()
        val raw = "${ad.id}:$checksum:$source"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Reads the file in 64 KB chunks, so memory use stays constant for large files. The result is
     * lowercase hex, and the caller compares it ignoring case.
     */
    private fun calculateSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered(8192).use { input ->
            val buffer = ByteArray(64 * 1024) // 64KB stream buffer
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                digest.update(buffer, 0, bytesRead)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Downloads still in flight are not cancelled. One can finish after this runs and write a file
     * and index entry again.
     */
    suspend fun clearAll() = withContext(Dispatchers.IO) {
        dir.listFiles()?.forEach { it.delete() }
        index.clear()
        downloadJobs.clear()
    }

    companion object {
        private const val TAG = "MediaCacheManager"
        
        /**
         * Maps cache key to absolute path. It is shared by all instances and is lost when the
         * process ends, after which it is rebuilt from disk by localFileFor.
         */
        private val index = ConcurrentHashMap<String, String>()
        /**
         * Holds one in-flight Deferred per cache key. prefetchAd removes the entry once awaiting
         * ends.
         */
        private val downloadJobs = ConcurrentHashMap<String, Deferred<File?>>()
        private val downloadSemaphore = Semaphore(2) // At most 2 downloads at a time

        /**
         * Built on the first download. The pool keeps up to 8 idle connections for 5 minutes, and
         * redirects, including ones between HTTP and HTTPS, are followed.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
                .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
