/*
 * Groups the views of a TV slide screen, including the player, image, text slide, QR images,
 * split-screen rows and cells, and info panels, so they can be passed around as one object. It
 * holds references only and has no behavior.
 */
package tv.galdalio.player.player

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media3.ui.PlayerView

class TvSlideViews(
    val playerView: PlayerView,
    val imageView: ImageView,
    val textSlide: FrameLayout,
    val slideBody: TextView,
    val contentQr: ImageView,
    val splitStage: LinearLayout,
    val splitRowTop: View,
    val splitRowBottom: View,
    val splitCells: List<FrameLayout>,
    val panelAdRight: LinearLayout,
    val panelAdRow: LinearLayout,
    val panelInfoLeft: LinearLayout,
    val overlayTitle: TextView,
    val overlaySubtitle: TextView,
    val panelQrRight: FrameLayout,
    val overlayQr: ImageView,
)
