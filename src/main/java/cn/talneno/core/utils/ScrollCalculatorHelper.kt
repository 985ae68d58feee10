/*
 * Pauses and auto-starts GSY video players inside a RecyclerView as it scrolls. onScroll records
 * the visible adapter range and pauses the playing item once its videoFL area is mostly hidden;
 * when scrolling settles, onScrollStateChanged calls playVideo, which picks the first visible
 * child whose videoFL area is more than half shown and posts a PlayRunnable that resumes or starts
 * it. playVideo reads the range fields that onScroll writes, so onScroll must be fed on each
 * scroll before the idle state arrives.
 */
package cn.talneno.core.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.talneno.core.R

import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView

class ScrollCalculatorHelper(private val playId: Int) {

    private var firstVisible = -1
    private var lastVisible = 0

    private var runnable: PlayRunnable? = null
    /**
     * Handler() binds to the looper of the thread that creates this helper, so that thread must
     * have one, normally the main thread.
     */
    private val playHandler = Handler()

    /**
     * 滑动时，正在播放的 item 大部分不可见则暂停播放
     */
    fun onScroll(
        activity: Activity,
        view: RecyclerView,
        firstVisibleItem: Int,
        lastVisibleItem: Int
    ) {
        firstVisible = firstVisibleItem
        lastVisible = lastVisibleItem
        val manager = GSYVideoManager.instance()
        if (manager.playPosition >= 0) {
            // Only playback tagged with this adapter's hash code is considered, and never while
            // the player is in full screen.
            if (GSYVideoManager.instance().playTag == view.adapter.hashCode().toString()
                && !GSYVideoManager.isFullState(activity)
            ) {
                val position = GSYVideoManager.instance().playPosition
                if (position >= firstVisible && position <= lastVisible) {
                    // Converts an adapter position to a child index: with firstVisible 5 and
                    // playing position 7, child 2 is checked.
                    val itemPosition = position - firstVisible
                    val playerView =
                        view.layoutManager!!.getChildAt(itemPosition)!!
                            .findViewById<GSYBaseVideoPlayer>(playId)
                    val statusRect =
                        view.layoutManager!!.getChildAt(itemPosition)!!.findViewById<View>(R.id.videoFL)
                    val localVisibleRect = Rect()
                    statusRect.getLocalVisibleRect(localVisibleRect)
                    val statusHeight = statusRect.height
                    // For a 400 px videoFL area, a visible height of 150 pauses playback and 250
                    // does not; a negative visible bottom also pauses.
                    if (localVisibleRect.bottom < 0 || localVisibleRect.bottom - localVisibleRect.top < statusHeight / 2) {
                        playerView.currentPlayer.onVideoPause()
                    }
                }
            }
        }
    }


    /**
     * 播放目标位置
     */
    private fun playVideo(view: RecyclerView) {
        val layoutManager = view.layoutManager
        val firstItem: Int = firstVisible
        // lastItem works out to lastVisible, so the loop walks lastVisible - firstVisible + 1
        // children, e.g. 4 for the range 3..6; before any onScroll the defaults -1 and 0 make it
        // check children 0 and 1.
        val lastItem: Int = firstVisible + (lastVisible - firstItem)
        var needPlay = false
        var gsyBaseVideoPlayer: StandardGSYVideoPlayer? = null

        for (i in 0..(lastItem - firstItem)) {
            if (layoutManager!!.getChildAt(i) != null) {
                if (layoutManager.getChildAt(i)!!.findViewById<View>(playId) != null) {
                    val player =
                        layoutManager.getChildAt(i)!!.findViewById<StandardGSYVideoPlayer>(playId)
                    val statusRect = layoutManager.getChildAt(i)!!.findViewById<View>(R.id.videoFL)
                    val localVisibleRect = Rect()
                    statusRect.getLocalVisibleRect(localVisibleRect)
                    val statusHeight = statusRect.height
                    // Strictly more than half is needed, so a 400 px area showing exactly 200 px
                    // is neither paused by onScroll nor chosen here.
                    if (localVisibleRect.bottom > 0 && localVisibleRect.bottom - localVisibleRect.top > statusHeight / 2) {
                        // 第一个大部分可见的播放器，正在准备或播放时不需要重新开始
                        needPlay = !(player.currentPlayer.currentState == GSYVideoView.CURRENT_STATE_PREPAREING || player.currentPlayer.currentState == GSYVideoView.CURRENT_STATE_PLAYING)
                        gsyBaseVideoPlayer = player
                        break
                    }
                }
            }
        }

        if (gsyBaseVideoPlayer != null && needPlay) {
            val playRunnable = PlayRunnable(gsyBaseVideoPlayer)
            runnable = playRunnable
            playHandler.postDelayed(playRunnable, 0)
        }
    }

    fun onScrollStateChanged(view: RecyclerView, scrollState: Int) {
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            playVideo(view)
        }
    }

    private inner class PlayRunnable(var player: StandardGSYVideoPlayer?) : Runnable {
        override fun run() {
            if (player != null) {
                startPlayLogic(player!!, player!!.context)
            }
        }
    }

    private fun startPlayLogic(gsyBaseVideoPlayer: GSYBaseVideoPlayer, context: Context) {
        // A paused player resumes from where it stopped; any other state starts playback afresh.
        if (gsyBaseVideoPlayer.currentState == GSYVideoView.CURRENT_STATE_PAUSE)
            gsyBaseVideoPlayer.onVideoResume()
        else
            gsyBaseVideoPlayer.startPlayLogic()
    }
}
