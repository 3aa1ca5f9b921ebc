package tv.galdalio.player.data

import android.net.Uri
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.galdalio.player.Backend
import tv.galdalio.player.TestHost
import tv.galdalio.player.TestHost.app
import tv.galdalio.player.work.MediaPrefetchWorker

/** Local copies checked by size and SHA-256, played as files, dropped when they fail. */
@RunWith(RobolectricTestRunner::class)
class MediaCacheManagerTest {
    private val backend = TestHost.backend
    private val bytes = ByteArray(4_000) { (it * 7).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun ad(id: Int, size: Long? = bytes.size.toLong(), checksum: String? = sha) =
        DeviceAd(id = id, mediaType = "video", url = "${backend.url}/files/a.mp4", mediaSize = size, mediaChecksum = checksum)

    @Before
    fun setUp() {
        TestHost.reset()
        backend.files["a.mp4"] = bytes
    }

    @Test
    fun keepsAVerifiedCopyPlaysItAsAFileAndDropsItOnInvalidation() {
        val cache = MediaCacheManager(app)
        val ad = ad(31)
        val file = runBlocking { cache.prefetchAd(ad) }!!
        assertEquals("31_${cache.cacheKey(ad).take(12)}.mp4", file.name)
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(Uri.fromFile(file).toString(), cache.resolvePlayUrl(ad))

        cache.invalidateAdCache(ad)
        assertFalse(file.exists())
        assertFalse(cache.isCached(ad))
    }

    @Test
    fun requestsForOneAdAtOnceShareOneDownload() {
        val cache = MediaCacheManager(app)
        val files = runBlocking { List(8) { async(Dispatchers.IO) { cache.prefetchAd(ad(36)) } }.awaitAll() }
        assertEquals(1, backend.calls.count { it.path == "/files/a.mp4" })
        files.forEach { assertArrayEquals(bytes, it!!.readBytes()) }
    }

    @Test
    fun rejectsAShortFileAChecksumMismatchAndAnHttpError() {
        val cache = MediaCacheManager(app)
        val broken = listOf(
            ad(32, size = bytes.size + 1L),
            ad(33, checksum = "0".repeat(64)),
            ad(34).copy(url = "${backend.url}/files/missing.mp4"),
        )
        for (ad in broken) {
            assertNull(runBlocking { cache.prefetchAd(ad) })
            assertEquals(emptyList<String>(), cache.dir.list()!!.filter { it.startsWith("${ad.id}_") })
        }
    }

    @Test
    fun prefetchWorkerCachesThePlaylistThroughWorkManager() {
        val ad = ad(35)
        val playlist = DevicePlaylist(1, "p", false, items = listOf(DevicePlaylistItem(ad, 1, 5)))
        WorkManager.getInstance(app).enqueue(
            OneTimeWorkRequestBuilder<MediaPrefetchWorker>()
                .setInputData(workDataOf(MediaPrefetchWorker.KEY_PLAYLIST_JSON to TestHost.gson.toJson(playlist)))
                .build(),
        )
        TestHost.waitUntil("worker download") { MediaCacheManager(app).isCached(ad) }
    }
}
