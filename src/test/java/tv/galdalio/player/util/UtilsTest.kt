/*
 * Checks two small helpers: ServerUrl, which picks a default server, trims spaces and trailing
 * slashes and switches known hosts to HTTPS, and ColorUtils, which accepts only 6- or 8-digit hex
 * colors.
 */
package tv.galdalio.player.util

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.galdalio.player.data.ServerUrl

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun serverUrlDefaultsStripsSlashesAndUpgradesKnownHosts() {
        // A null input falls back to the default server.
        assertEquals("https://mediaplayer.example", ServerUrl.resolve(null))
        // The local address keeps http and loses only the spaces and trailing slashes.
        assertEquals("http://10.0.2.2:8000/api", ServerUrl.resolve(" http://10.0.2.2:8000/api// "))
        // A known host is upgraded to https and loses its trailing slash.
        assertEquals("https://api.mediaplayer.example/v1", ServerUrl.resolve("http://api.mediaplayer.example/v1/"))
        assertEquals(null, ServerUrl.normalizeMediaUrl(" "))
        // A blank media URL gives null, while a known host's media URL is upgraded to https and
        // keeps its trailing slash.
        assertEquals("https://mediaplayer.example/m/", ServerUrl.normalizeMediaUrl("http://mediaplayer.example/m/"))
    }

    @Test
    fun colorUtilsTakesSixOrEightHexDigitsOnly() {
        // A leading space and the # are allowed; eight digits are read as alpha first, so 80FF0000
        // is half-transparent red.
        assertEquals(Color.rgb(0x12, 0x34, 0x56), ColorUtils.parseOrNull(" #123456"))
        assertEquals(0x80FF0000.toInt(), ColorUtils.parseOrNull("80FF0000"))
        // Three-digit shorthand is refused, and parse falls back to the given default when the
        // digits are not hex.
        assertEquals(null, ColorUtils.parseOrNull("#FFF"))
        assertEquals(Color.BLUE, ColorUtils.parse("#GG0000", Color.BLUE))
    }
}
