/*
 * Checks the two on-disk stores: the playback log queue that keeps at most 500 entries and drops
 * the oldest ones once sent, and the playlist cache that saves a playlist with its revision, the
 * date of its order and the ordered ad ids. Each test builds a fresh store over the app that
 * TestHost.reset clears.
 */
package tv.galdalio.player.data

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.galdalio.player.TestHost
import tv.galdalio.player.TestHost.app

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    /**
     * Only the ad id varies, so each entry's position in the queue can be read back from its ad
     * field.
     */
    private fun log(ad: Int) = PlaybackLogBody(ad = ad, playedAt = "t", durationPlayed = 1, completed = true)

    @Before
    fun setUp() = TestHost.reset()

    @Test
    fun logQueueKeepsTheNewest500AndDropsWhatWasSent() = runBlocking {
        val store = PlaybackLogStore(app)
        store.replaceAll(List(500) { log(it) })
        // With 500 entries already queued (ads 0..499), one more pushes out the oldest, so the
        // queue runs from ad 1 to ad 500 and still holds 500.
        store.enqueue(log(500))
        assertEquals(listOf(1, 500, 500), store.load().let { listOf(it.first().ad, it.last().ad, it.size) })

        // Dropping 2 removes ads 1 and 2 from the front, so ad 3 leads; 0 removes nothing and
        // leaves 498, and a count above the size empties the queue without error.
        store.dropSent(2)
        assertEquals(3, store.load().first().ad)
        store.dropSent(0)
        assertEquals(498, store.load().size)
        store.dropSent(1_000)
        assertEquals(0, store.load().size)
    }

    @Test
    fun logsQueuedWhileSentOnesAreDroppedAreKept() = runBlocking {
        val store = PlaybackLogStore(app)
        store.replaceAll(List(10) { log(it) })
        (listOf(launch(Dispatchers.IO) { store.dropSent(10) }) + List(10) { launch(Dispatchers.IO) { store.enqueue(log(100 + it)) } }).joinAll()
        assertEquals((100..109).toList(), store.load().map { it.ad }.sorted())
    }

    @Test
    fun playlistCacheRoundTrip() = runBlocking {
        val store = PlaylistStore(app)
        val item = DevicePlaylistItem(DeviceAd(id = 4, title = "T", mediaType = "text", displayText = "x"), 1, 5, "half")
        val playlist = DevicePlaylist(9, "Evening", false, scheduleId = 2, revision = "r9", items = listOf(item))
        store.saveCached(playlist, listOf(4, 8))

        val cached = store.loadCached()!!
        assertEquals(playlist, cached.playlist)
        // The revision comes from the playlist itself, and the order date is today's local date as
        // an ISO string.
        assertEquals(listOf("r9", LocalDate.now().toString()), listOf(cached.revision, cached.orderDate))
        assertEquals(listOf(4, 8), cached.orderedAdIds)
        store.clearCached()
        assertNull(store.loadCached())
    }
}
