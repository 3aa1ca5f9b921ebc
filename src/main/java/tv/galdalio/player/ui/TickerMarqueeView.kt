/*
 * Shows ticker lines as one single-line label that slides left and back inside a clipped frame
 * when the joined text is wider than the view. setTickerLines sets the text, then posts
 * startPingPong, which measures the label after layout and drives its translationX with an endless
 * animator. Detaching from the window cancels that animator.
 */
package tv.galdalio.player.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import tv.galdalio.player.R
import tv.galdalio.player.util.PersianFont

/** Marquee نوار خبر */
class TickerMarqueeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val label = TextView(context).apply {
        setTextColor(0xFFF8FAFC.toInt())
        // The dimension comes back in pixels, and the textSize setter reads sp, so dividing by
        // scaledDensity converts it; 36px at a scaledDensity of 2 gives 18sp.
        textSize = resources.getDimension(R.dimen.player_ticker_text) / resources.displayMetrics.scaledDensity
        setSingleLine(true)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textDirection = View.TEXT_DIRECTION_LOCALE
        PersianFont.apply(this)
    }
    private var animator: ValueAnimator? = null

    init {
        setBackgroundResource(R.drawable.bg_player_ticker)
        alpha = 0.92f
        label.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        clipChildren = true
        clipToPadding = true
    }

    fun setTickerLines(lines: List<String>, durationSeconds: Int = 45) {
        animator?.cancel()
        if (lines.isEmpty()) {
            label.text = ""
            visibility = GONE
            return
        }
        visibility = VISIBLE
        val sep = "          ◆          "
        label.text = lines.joinToString(sep)
        // Posting waits for layout so that width and height are known; a duration under 20 seconds
        // is raised to 20, so 10 becomes 20.
        label.post { startPingPong(duration = durationSeconds.coerceAtLeast(20)) }
    }

    private fun startPingPong(duration: Int) {
        // A second posted start replaces the animator of the first.
        animator?.cancel()
        val viewW = width.toFloat()
        // An unspecified width lets the label report the full width of its text instead of the
        // width its parent allows.
        label.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        val textW = label.measuredWidth.toFloat()
        // A zero width means the view is not laid out yet; text that already fits is left
        // unshifted.
        if (viewW <= 0f || textW <= viewW) {
            label.translationX = 0f
            return
        }
        // The 32 px margin scrolls a little past the end; a 1500 px text in a 1000 px view travels
        // 532 px.
        val travel = textW - viewW + 32f
        // One cycle goes 0 → travel → 0, so RESTART begins where the last cycle ended and the loop
        // shows no jump.
        animator = ValueAnimator.ofFloat(0f, travel, 0f).apply {
            setDuration(duration * 1000L)
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addUpdateListener { va ->
                label.translationX = -(va.animatedValue as Float)
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // The animator repeats forever, so it is cancelled here, or it would keep updating a view
        // that is off screen.
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
