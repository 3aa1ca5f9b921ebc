package tv.galdalio.player.data

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PlaylistRepositoryTest {
    private fun item(id: Int, ad: DeviceAd = DeviceAd(id = id, mediaType = "text", displayText = "t$id")) =
        DevicePlaylistItem(ad, id, 5, "full")

    private fun playlist(shuffle: Boolean, vararg items: DevicePlaylistItem) =
        DevicePlaylist(3, "p", shuffle, revision = "r1", items = items.toList())

    private fun ids(list: DevicePlaylist) = list.items.map { it.ad.id }

    @Test
    fun dropsUnplayableItemsAndShufflesTheSameWayAllDay() {
        val unplayable = listOf(
            item(90, DeviceAd(id = 90, mediaType = "text", displayText = " ")),
            item(91, DeviceAd(id = 91, mediaType = "video")),
            item(92, DeviceAd(id = 92, mediaType = "qrcode")),
            item(93, DeviceAd(id = 93, mediaType = "audio", url = "u")),
        )
        val shuffled = playlist(true, *((1..8).map { item(it) } + unplayable).toTypedArray())
        val first = PlaylistRepository.applyDailyOrder(shuffled, "ST1", null)
        assertEquals((1..8).toSet(), ids(first).toSet())
        assertFalse(first.shuffle)
        assertEquals(ids(first), ids(PlaylistRepository.applyDailyOrder(shuffled, "ST1", null)))
    }

    @Test
    fun reusesTodaysSavedOrderForTheSameRevisionAndAppendsNewSlides() {
        val list = playlist(true, item(2), item(5), item(7))
        val today = LocalDate.now().toString()
        val saved = PlaylistStore.CachedPlaylist(list, "r1", today, listOf(5, 2, 9))
        assertEquals(listOf(5, 2, 7), ids(PlaylistRepository.applyDailyOrder(list, "ST1", saved)))

        val plain = playlist(false, item(2), item(5), item(7))
        assertEquals(listOf(2, 5, 7), ids(PlaylistRepository.applyDailyOrder(plain, "ST1", saved.copy(revision = "r0"))))
        assertEquals(listOf(2, 5, 7), ids(PlaylistRepository.applyDailyOrder(plain, "ST1", saved.copy(orderDate = "2000-01-01"))))
    }
}
