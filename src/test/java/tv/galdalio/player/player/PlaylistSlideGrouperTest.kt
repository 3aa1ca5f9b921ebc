/*
 * Checks how PlaylistSlideGrouper packs playlist items into slides: half-layout items two to a
 * slide, quad items four to a slide, full items alone, with a reserve banner slide inserted
 * between half slides. Each expectation is written as the layout followed by the ad ids of the
 * slide.
 */
package tv.galdalio.player.player

import org.junit.Assert.assertEquals
import org.junit.Test
import tv.galdalio.player.data.DeviceAd
import tv.galdalio.player.data.DevicePlaylistItem

class PlaylistSlideGrouperTest {
    /**
     * Each item's order equals its id, with a 5 s duration.
     */
    private fun item(id: Int, layout: String) = DevicePlaylistItem(DeviceAd(id = id, mediaType = "text"), id, 5, layout)

    /** Each slide as its layout and the ids it holds, -999 being the reserve banner. */
    private fun shape(items: List<DevicePlaylistItem>) =
        PlaylistSlideGrouper.group(items).map { slide -> slide.layout + slide.items.map { it.ad.id } }

    @Test
    fun pairsHalvesRunsQuadsByFourAndInterleavesProportionally() {
        val items = listOf(item(1, "half")) + (2..6).map { item(it, "quad") } + listOf(item(7, "full"), item(8, "half"), item(9, "half"))
        // Halves 1, 8 and 9 become [1, 8] and [9], quads 2..6 become [2, 3, 4, 5] and [6], and
        // full 7 stands alone; the expected list fixes the order in which these groups are mixed.
        assertEquals(listOf("half[1, 8]", "quad[2, 3, 4, 5]", "quad[6]", "half[9]", "full[7]"), shape(items))

        val fullFirst = listOf(item(1, "full"), item(2, "other")) + (3..8).map { item(it, "half") }
        // The "other" layout on item 2 is expected to come out as a single full slide, placed
        // between the half slides.
        assertEquals(listOf("full[1]", "half[3, 4]", "half[5, 6]", "full[2]", "half[7, 8]"), shape(fullFirst))
    }

    @Test
    fun reserveBannerFollowsEveryThirdHalfSlideButNeverEndsTheList() {
        val seven = shape((1..14).map { item(it, "half") })
        // Fourteen halves make seven half slides; a banner after the third and the sixth gives
        // nine slides, with banners at positions 3 and 7.
        assertEquals(listOf(3, 7), seven.indices.filter { "-999" in seven[it] })
        assertEquals(9, seven.size)
        // Six halves make three slides and no banner, since one after the third would end the
        // list.
        assertEquals(3, shape((1..6).map { item(it, "half") }).size)
    }
}
