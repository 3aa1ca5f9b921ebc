/*
 * Draws a URL as a black-on-white QR bitmap and keeps up to 32 of them in an LRU cache.
 */
package tv.galdalio.player.util

import android.graphics.Bitmap
import android.graphics.Color
import android.util.LruCache
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object QrGenerator {
    private val qrCache = LruCache<String, Bitmap>(32)

    fun bitmapForUrl(url: String, sizePx: Int = 512): Bitmap {
        // The size is part of the key, so the same URL at 256 and 512 pixels gives two entries.
        val cacheKey = "$url:$sizePx"
        // A recycled cached bitmap is rebuilt and overwrites its entry.
        qrCache.get(cacheKey)?.let { if (!it.isRecycled) return it }

        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, sizePx, sizePx)
        // The bitmap takes the matrix size rather than sizePx.
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        qrCache.put(cacheKey, bmp)
        return bmp
    }
}
