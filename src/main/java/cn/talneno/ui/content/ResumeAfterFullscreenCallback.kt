/*
 * After fullscreen ends, clicks the first player's start button, but only while the second player
 * is still in a playing state.
 */
package cn.talneno.ui.content

import cn.talneno.widget.VideoCallback
import cn.talneno.widget.VideoPlayer

class ResumeAfterFullscreenCallback(
    private val applyPlayer: VideoPlayer,
    private val player: VideoPlayer
) : VideoCallback() {
    override fun onQuitFullscreen(url: String?, vararg objects: Any) {
        super.onQuitFullscreen(url, *objects)
        if (player.isInPlayingState) {
            applyPlayer.startButton.callOnClick()
        }
    }
}
