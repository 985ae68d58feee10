/*
 * On a click, presses the first player's start button, then opens the second player fullscreen.
 */
package cn.talneno.ui.content

import android.view.View
import cn.talneno.widget.VideoPlayer

class PlayFullscreenClick(
    private val applyPlayer: VideoPlayer,
    private val player: VideoPlayer
) : (View) -> Unit {
    override fun invoke(v: View) {
        applyPlayer.startButton.callOnClick()
        player.startWindowFullscreen(applyPlayer.context, false, true)
    }
}
