/*
 * Turns hex colour strings, with or without a leading '#', into colour ints, giving null or a
 * fallback instead of throwing.
 */
package tv.galdalio.player.util

import android.graphics.Color

object ColorUtils {
    fun parseOrNull(hex: String?): Int? {
        if (hex.isNullOrBlank()) return null
        val s = hex.trim().removePrefix("#")
        return try {
            // Only 6 or 8 digits are accepted; "fff" gives null.
            when (s.length) {
                6, 8 -> Color.parseColor("#$s")
                else -> null
            }
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun parse(hex: String?, fallback: Int): Int = parseOrNull(hex) ?: fallback
}
