/*
 * Turns a flat playlist into PlaylistSlides in three passes. The first collects half items and
 * builds full and quad slides in input order. The second pairs the halves and inserts a
 * reserve-banner slide after every third half slide. The third merges the two sequences so each
 * advances at the same fraction of its length. Order within each group is kept, but half items are
 * paired even when full or quad items stand between them.
 */
package tv.galdalio.player.player

import tv.galdalio.player.data.DeviceAd
import tv.galdalio.player.data.DevicePlaylistItem

/**
 * Groups playlist items into slides: `half` items are paired, up to four
 * consecutive `quad` items share a slide and other items play full screen.
 * Half slides and full/quad slides are then interleaved proportionally.
 */
object PlaylistSlideGrouper {
    /**
     * Number of half slides between reserve banners.
     */
    private const val RESERVE_BANNER_CADENCE = 3

    /**
     * Builds a half-layout placeholder with a fixed negative id and the reserve_banner media type;
     * the same duration, 10 s by default, goes into both the ad and the item.
     */
    fun createReserveBannerItem(duration: Int = 10): DevicePlaylistItem {
        return DevicePlaylistItem(
            DeviceAd(
                id = -999,
                title = "رزرو تبلیغات آوانما",
                mediaType = "reserve_banner",
                durationSeconds = duration,
                displayText = "پذیرش تبلیغات با بهترین بازدهی",
            ),
            0,
            duration,
            "half",
            false,
        )
    }

    fun group(items: List<DevicePlaylistItem>): List<PlaylistSlide> {
        if (items.isEmpty()) return emptyList()

        val halves = mutableListOf<DevicePlaylistItem>()
        val fullQuad = mutableListOf<PlaylistSlide>()

        var i = 0
        while (i < items.size) {
            val item = items[i]
            when (item.slotLayout) {
                "half" -> {
                    halves.add(item)
                    i++
                }
                "quad" -> {
                    val quadItems = mutableListOf<DevicePlaylistItem>()
                    // Consecutive quad items are taken up to four at a time; the next one starts a
                    // new slide, e.g. six in a row give slides of 4 and 2.
                    while (i < items.size &&
                        items[i].slotLayout == "quad" &&
                        quadItems.size < 4
                    ) {
                        quadItems.add(items[i])
                        i++
                    }
                    fullQuad.add(PlaylistSlide("quad", quadItems))
                }
                else -> {
                    // Any layout other than half or quad, including unknown strings, gets its own
                    // full slide.
                    fullQuad.add(
                        PlaylistSlide(
                            "full",
                            listOf(item),
                        ),
                    )
                    i++
                }
            }
        }

        val halfSlides = mutableListOf<PlaylistSlide>()
        var h = 0
        // Halves pair in order; an odd count leaves the last one alone, e.g. 5 halves give slides
        // of 2, 2 and 1.
        while (h < halves.size) {
            val pair = mutableListOf<DevicePlaylistItem>()
            pair.add(halves[h])
            h++
            if (h < halves.size) {
                pair.add(halves[h])
                h++
            }
            halfSlides.add(PlaylistSlide("half", pair))
        }

        // Insert a reserve banner after every third half slide (not after the last one)
        val interleavedHalf = mutableListOf<PlaylistSlide>()
        if (halfSlides.size >= 2) {
            val withBanners = mutableListOf<PlaylistSlide>()
            var halfSlidesAdded = 0
            for (slide in halfSlides) {
                halfSlidesAdded++
                withBanners.add(slide)
                // With 7 half slides, banners follow the 3rd and 6th; with exactly 3, the 3 < 3
                // test fails and no banner is added.
                if (halfSlidesAdded % RESERVE_BANNER_CADENCE == 0 && halfSlidesAdded < halfSlides.size) {
                    withBanners.add(
                        PlaylistSlide(
                            "half",
                            listOf(createReserveBannerItem()),
                        ),
                    )
                }
            }
            interleavedHalf.addAll(withBanners)
        } else {
            interleavedHalf.addAll(halfSlides)
        }

        // When one group is empty, the other is returned unchanged.
        if (fullQuad.isEmpty()) return interleavedHalf
        if (interleavedHalf.isEmpty()) return fullQuad

        val merged = mutableListOf<PlaylistSlide>()
        var fullIndex = 0
        var halfIndex = 0
        val fullCount = fullQuad.size
        val halfCount = interleavedHalf.size
        // Breaks ties at equal progress: a playlist starting with a half item leads with a half
        // slide.
        val firstIsHalf = items.firstOrNull()?.slotLayout == "half"

        while (fullIndex < fullCount || halfIndex < halfCount) {
            if (fullIndex < fullCount) {
                if (halfIndex >= halfCount) {
                    merged.add(fullQuad[fullIndex])
                    fullIndex++
                } else {
                    // Trace, 2 full and 4 half slides, first item not half: F H H F, then the
                    // remaining H H. If the first item is half: H F H H F H.
                    val halfRatio = halfIndex.toDouble() / halfCount.toDouble()
                    val fullRatio = fullIndex.toDouble() / fullCount.toDouble()
                    val shouldInsertFull = if (firstIsHalf) {
                        !(halfRatio <= fullRatio)
                    } else {
                        !(halfRatio < fullRatio)
                    }
                    if (shouldInsertFull) {
                        merged.add(fullQuad[fullIndex])
                        fullIndex++
                    } else {
                        merged.add(interleavedHalf[halfIndex])
                        halfIndex++
                    }
                }
            } else {
                // Once the full slides run out, the remaining half slides are appended in order.
                merged.add(interleavedHalf[halfIndex])
                halfIndex++
            }
        }

        return merged
    }
}
