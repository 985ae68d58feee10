/*
 * Sizes the video card and player from the cover ratio cached for the cover URL, then inflates the
 * video and tags the card with the video URL. The card's height is capped at 280 dp while the
 * player keeps its full height, so the card clips a tall video.
 */
package cn.talneno.ui.content

import android.view.ViewGroup
import androidx.cardview.widget.CardView
import cn.talneno.AppShare
import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.model.Content
import cn.talneno.widget.VideoPlayer
import kotlin.math.min

internal class SizeVideoCardAction(
        private val root: ViewGroup,
        private val coverUrl: String?,
        private val inflateVideo: () -> Any?,
        private val data: Content,
        private val container: ViewGroup
) : (() -> Unit) {
    override operator fun invoke() {
        // With no cached ratio, the video is treated as square.
        val ratio = AppShare.imageRatioCache[coverUrl] ?: 1F
        val videoWidth = container.width - 32.asDp()
        // For example, ratio 1.5 and width 1000 px give a full height of 1500 px, and the 280 dp
        // cap (840 px at density 3) gives the card 840 px.
        val videoFullHeight = (ratio * videoWidth).toInt()
        val videoLimitedHeight = min(videoFullHeight, 280.asDp())
        val parentLayoutParams = root.findViewById<CardView>(R.id.videoFL).layoutParams
        parentLayoutParams.width = videoWidth
        parentLayoutParams.height = videoLimitedHeight
        root.findViewById<CardView>(R.id.videoFL).layoutParams = parentLayoutParams
        val playerLayoutParams = root.findViewById<VideoPlayer>(R.id.videoPlayer).layoutParams
        // The player keeps the full 1500 px, so the padding below is (1500 − 840) / 2 = 330 px.
        playerLayoutParams.height = videoFullHeight
        // Keep the controls inside the visible (clipped) part of the player
        root.findViewById<VideoPlayer>(R.id.videoPlayer).setControllerBottomPadding((videoFullHeight - videoLimitedHeight) / 2)
        // The video is inflated only after both the card and the player have their sizes.
        inflateVideo.invoke()
        root.findViewById<CardView>(R.id.videoFL).tag = data.video?.videoUrl
    }
}
