/*
 * Decides the day's play order for a playlist. Playable items are grouped into slides. Those
 * slides are either kept in playlist order or shuffled with a date-based seed. If a cached order
 * exists for today and the same revision, it is reapplied instead.
 */
package tv.galdalio.player.data

import java.time.LocalDate
import kotlin.random.Random
import tv.galdalio.player.player.PlaylistSlide
import tv.galdalio.player.player.PlaylistSlideGrouper

/** ترتیب روزانه: شافل روزانه (پایدار تا نیمه‌شب یا تا تغییر پلی‌لیست) یا ترتیب پلی‌لیست */
object PlaylistRepository {

    fun applyDailyOrder(
        playlist: DevicePlaylist,
        stationCode: String,
        cached: PlaylistStore.CachedPlaylist?,
    ): DevicePlaylist {
        // Items that have no content for their media type are dropped before grouping, so they
        // never take up a slot in the order.
        val items = playlist.items.filter { isPlayable(it.ad) }
        if (items.isEmpty()) return playlist.copy(items = emptyList())

        val today = LocalDate.now().toString()
        val rev = playlist.revision.orEmpty()
        // A cached order counts only if it was saved today for the same revision. Any new day or
        // any playlist change falls through to a fresh order.
        val useCachedOrder = cached != null &&
            cached.orderDate == today &&
            cached.revision == rev &&
            cached.orderedAdIds.isNotEmpty()

        val orderedItems = if (playlist.shuffle) {
            val grouped = PlaylistSlideGrouper.group(items)
            val reorderedSlides = when {
                useCachedOrder -> reorderSlides(grouped, cached!!.orderedAdIds)
                else -> {
                    // Seeding with the date and playlist id gives the same shuffle on every call
                    // during the same day, even without a cache.
                    val seed = "$today-${playlist.id}".hashCode().toLong()
                    grouped.shuffled(Random(seed))
                }
            }
            reorderedSlides.flatMap { it.items }
        } else {
            val grouped = PlaylistSlideGrouper.group(items)
            val reordered = when {
                useCachedOrder -> reorderSlides(grouped, cached!!.orderedAdIds)
                else -> grouped
            }
            reordered.flatMap { it.items }
        }

        // ترتیب اسلایدها همین‌جا تعیین شده؛ shuffle خاموش می‌شود
        return playlist.copy(items = orderedItems, shuffle = false)
    }

    private fun reorderSlides(
        slides: List<PlaylistSlide>,
        savedIds: List<Int>,
    ): List<PlaylistSlide> {
        // Each slide is identified by the ad id of its first item. For example, with saved ids 5,
        // 2, 9 and slides keyed 2, 5, 7, the result is 5, 2, 7. Id 9 matches nothing and is
        // dropped, and the unsaved slide 7 is appended in its current order.
        val bySlideId = slides.associateBy { it.items.first().ad.id }
        val fromCache = savedIds.mapNotNull { bySlideId[it] }
        val cachedSet = savedIds.toSet()
        val newSlides = slides.filter { it.items.first().ad.id !in cachedSet }
        return fromCache + newSlides
    }

    /**
     * Any media type not listed here is treated as unplayable.
     */
    fun isPlayable(ad: DeviceAd): Boolean = when (ad.mediaType) {
        "text" -> !ad.displayText.isNullOrBlank()
        "image", "video" -> !ad.url.isNullOrBlank()
        "qrcode" -> !ad.linkUrl.isNullOrBlank()
        else -> false
    }
}
