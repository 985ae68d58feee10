/*
 * Sets up the row's video player with its play tag, URL, callbacks and list position, then loads
 * the video cover into a fresh thumbnail view. Each call creates a new ImageView and gives it to
 * the player as its thumbnail. It returns the Glide target so the caller can track or cancel the
 * cover load.
 */
package cn.talneno.ui.content

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import cn.talneno.R
import cn.talneno.model.Content
import cn.talneno.widget.VideoCallback
import cn.talneno.widget.VideoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ViewTarget
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder

internal class BuildVideoPlayerAction(
        private val root: ViewGroup,
        private val videoUrl: String?,
        private val data: Content,
        private val tag: String?,
        private val position: Int
) : (() -> ViewTarget<ImageView, Drawable>) {
    override operator fun invoke(): ViewTarget<ImageView, Drawable> {
        val imageView = ImageView(root.context)
        val playerView = root.findViewById<VideoPlayer>(R.id.videoPlayer)
        GSYVideoOptionBuilder()
                .setPlayTag(tag)
                .setUrl(videoUrl)
                .setVideoAllCallBack(VideoCallback())
                .setThumbImageView(imageView)
                .setShowFullAnimation(true)
                .setPlayPosition(position)
                .build(playerView)
        // The cover loads asynchronously into the thumbnail the player already holds, so it shows
        // there once ready.
        return Glide.with(root).load(data.video?.coverUrl).into(imageView)
    }
}
