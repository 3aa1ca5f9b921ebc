/*
 * Loads the regular and bold Vazirmatn fonts once and keeps them in process-wide fields, so later
 * calls reuse the same Typeface. apply and applyBold set those on a TextView using its own
 * context.
 */
package tv.galdalio.player.util

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import tv.galdalio.player.R

/** Vazirmatn برای متن فارسی */
object PersianFont {
    private var cachedRegular: Typeface? = null
    private var cachedBold: Typeface? = null

    fun regular(context: Context): Typeface {
        // A null font from getFont throws here and is never cached.
        return cachedRegular ?: ResourcesCompat.getFont(context, R.font.vazirmatn_regular)!!
            .also { cachedRegular = it }
    }

    fun bold(context: Context): Typeface {
        return cachedBold ?: ResourcesCompat.getFont(context, R.font.vazirmatn_bold)!!
            .also { cachedBold = it }
    }

    fun apply(textView: TextView) {
        textView.typeface = regular(textView.context)
    }

    fun applyBold(textView: TextView) {
        textView.typeface = bold(textView.context)
    }
}
