/*
 * Turns a StandardGSYVideoPlayer into an inline player that opens fullscreen when tapped, has a
 * mute toggle and shows a countdown of remaining time. Each constructor sets up the same click
 * handlers. The changeUiTo overrides call the parent first and then change visibility, so their
 * settings override the parent's. The fullscreen flag decides whether the bottom controls or the
 * cover and bottom bar are shown.
 */
package cn.talneno.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.talneno.R
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.invisible
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.visible

import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView

import org.jetbrains.anko.onClick

class VideoPlayer: StandardGSYVideoPlayer {

    constructor(context: Context, fullFlag: Boolean): super(context, fullFlag) {
        // A tap while preparing or playing does not restart the video. In any other state the
        // start button is clicked before entering fullscreen.
        fullscreenButton.onClick {
            // start playback first unless it is already preparing or playing
            if (mCurrentState != GSYVideoView.CURRENT_STATE_PREPAREING
                    && mCurrentState != GSYVideoView.CURRENT_STATE_PLAYING) {
                mStartButton.callOnClick()
            }
            startWindowFullscreen(context, false, true)
        }
        backButton.gone()
        titleTextView.gone()
        // Tapping the cover works like tapping the fullscreen button.
        findViewById<View>(R.id.coverV).onClick {
            mFullscreenButton.callOnClick()
        }
        // Selected means sound on. The icon state is flipped first and the mute flag is set to the
        // opposite, so an unselected icon becomes selected and unmutes. The flag lives on the
        // shared GSYVideoManager instance.
        findViewById<ImageView>(R.id.muteIV).onClick {
            findViewById<ImageView>(R.id.muteIV).isSelected = !findViewById<ImageView>(R.id.muteIV).isSelected
            GSYVideoManager.instance().isNeedMute = !findViewById<ImageView>(R.id.muteIV).isSelected
        }
    }

    /**
     * Same setup as the first constructor, for creating the view without a fullscreen flag.
     */
    constructor(context: Context): super(context) {
        fullscreenButton.onClick {
            // start playback first unless it is already preparing or playing
            if (mCurrentState != GSYVideoView.CURRENT_STATE_PREPAREING
                    && mCurrentState != GSYVideoView.CURRENT_STATE_PLAYING) {
                mStartButton.callOnClick()
            }
            startWindowFullscreen(context, false, true)
        }
        backButton.gone()
        titleTextView.gone()
        findViewById<View>(R.id.coverV).onClick {
            mFullscreenButton.callOnClick()
        }
        findViewById<ImageView>(R.id.muteIV).onClick {
            findViewById<ImageView>(R.id.muteIV).isSelected = !findViewById<ImageView>(R.id.muteIV).isSelected
            GSYVideoManager.instance().isNeedMute = !findViewById<ImageView>(R.id.muteIV).isSelected
        }
    }

    /**
     * Same setup again, for inflating from XML.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        fullscreenButton.onClick {
            // start playback first unless it is already preparing or playing
            if (mCurrentState != GSYVideoView.CURRENT_STATE_PREPAREING
                    && mCurrentState != GSYVideoView.CURRENT_STATE_PLAYING) {
                mStartButton.callOnClick()
            }
            startWindowFullscreen(context, false, true)
        }
        backButton.gone()
        titleTextView.gone()
        findViewById<View>(R.id.coverV).onClick {
            mFullscreenButton.callOnClick()
        }
        findViewById<ImageView>(R.id.muteIV).onClick {
            findViewById<ImageView>(R.id.muteIV).isSelected = !findViewById<ImageView>(R.id.muteIV).isSelected
            GSYVideoManager.instance().isNeedMute = !findViewById<ImageView>(R.id.muteIV).isSelected
        }
    }

    override fun changeUiToPreparingShow() {
        super.changeUiToPreparingShow()

        // While preparing, the thumbnail stays visible and the loading spinner is hidden.
        mThumbImageViewLayout.visible()
        mLoadingProgressBar.gone()
        mBottomContainer.visibility = mIfCurrentIsFullscreen.toVisibility()
    }

    override fun changeUiToPlayingShow() {
        super.changeUiToPlayingShow()

        mStartButton.visibility = mIfCurrentIsFullscreen.toVisibility()
        mThumbImageViewLayout.visible()
        // The thumbnail is removed 100 ms after playback shows, so it briefly covers the surface
        // as playback starts.
        postDelayed({mThumbImageViewLayout.gone()}, 100)
        mBottomContainer.visibility = mIfCurrentIsFullscreen.toVisibility()
        findViewById<ImageView>(R.id.muteIV).visible()
    }

    override fun changeUiToPauseShow() {
        super.changeUiToPauseShow()

        mBottomContainer.visibility = mIfCurrentIsFullscreen.toVisibility()
        // The mute icon is hidden but keeps its space while paused. It is shown again in
        // changeUiToPlayingShow.
        findViewById<ImageView>(R.id.muteIV).invisible()
    }

    override fun changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow()

        mLoadingProgressBar.gone()
        mBottomContainer.visibility = mIfCurrentIsFullscreen.toVisibility()
    }

    override fun changeUiToCompleteShow() {
        super.changeUiToCompleteShow()

        // The bottom container is hidden on completion whether or not the player is fullscreen.
        mBottomContainer.gone()
    }

    /**
     * This layout must contain coverV, muteIV, bottomLL and countdownDurationTV, because those
     * views are looked up by id and used without null checks.
     */
    override fun getLayoutId(): Int {
        return R.layout.item_video_player
    }

    override fun onBackFullscreen() {
        super.onBackFullscreen()
    }

    override fun setIfCurrentIsFullscreen(ifCurrentIsFullscreen: Boolean) {
        super.setIfCurrentIsFullscreen(ifCurrentIsFullscreen)

        // The cover and bottom bar use the reverse mapping, so they appear only inline, where the
        // cover tap opens fullscreen.
        findViewById<View>(R.id.coverV).visibility = ifCurrentIsFullscreen.toVisibilityReverse()
        findViewById<LinearLayout>(R.id.bottomLL).visibility = ifCurrentIsFullscreen.toVisibilityReverse()
    }

    override fun resolveNormalVideoShow(oldF: View?, vp: ViewGroup?, gsyVideoPlayer: GSYVideoPlayer?) {
        super.resolveNormalVideoShow(oldF, vp, gsyVideoPlayer)

        // Leaving fullscreen resets the icon to unselected but leaves the manager's mute flag
        // unchanged.
        findViewById<ImageView>(R.id.muteIV).isSelected = false
    }

    /**
     * Sets one bottom margin on three views. Each cast needs a RelativeLayout parent, or a
     * ClassCastException is thrown.
     */
    fun setControllerBottomPadding(padding: Int) {
        (mBottomContainer.layoutParams as RelativeLayout.LayoutParams).bottomMargin = padding
        (mBottomProgressBar.layoutParams as RelativeLayout.LayoutParams).bottomMargin = padding
        (findViewById<LinearLayout>(R.id.bottomLL).layoutParams as RelativeLayout.LayoutParams).bottomMargin = padding
    }

    override fun setProgressAndTime(progress: Int, secProgress: Int, currentTime: Int, totalTime: Int, forceChange: Boolean) {
        super.setProgressAndTime(progress, secProgress, currentTime, totalTime, forceChange)

        // Shows the time left: a total of 90000 and a current time of 30000 give 60000, which
        // stringForTime formats.
        findViewById<TextView>(R.id.countdownDurationTV).text = CommonUtil.stringForTime(totalTime - currentTime)
    }
}
