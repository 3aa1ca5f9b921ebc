/*
 * Checks that TickerMarqueeView keeps a single scroll running after repeated updates and stops
 * moving once it leaves the window. The test attaches the view to a bare activity, feeds it a long
 * line three times, checks that its label has moved left, then swaps the content view and checks
 * that the label no longer moves.
 */
package tv.galdalio.player.ui

import android.app.Activity
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.galdalio.player.TestHost
import tv.galdalio.player.TestHost.runFor

@RunWith(RobolectricTestRunner::class)
class TickerMarqueeViewTest {
    @Before
    fun setUp() = TestHost.reset()

    @After
    fun tearDown() = TestHost.finish()

    @Test
    fun twoQuickUpdatesLeaveOneScrollThatStopsWithTheView() {
        val host = TestHost.launch(Activity::class.java)
        val ticker = TickerMarqueeView(host).also { host.setContentView(it) }
        val label = ticker.getChildAt(0)
        // The line is repeated 500 times so it is far wider than the view and must scroll.
        val long = listOf("خبر ".repeat(500))
        ticker.setTickerLines(long, 20)
        runFor(500)
        // Two updates in a row after the first scroll has started; a leftover scroll would keep
        // moving the label after the view is detached.
        ticker.setTickerLines(long, 20)
        ticker.setTickerLines(long, 20)
        runFor(500)
        assertTrue(label.translationX < 0f)
        // Replacing the content view detaches the ticker, which should stop its animation.
        host.setContentView(FrameLayout(host))
        val stoppedAt = label.translationX
        runFor(1_000)
        assertEquals(stoppedAt, label.translationX, 0f)
    }
}
