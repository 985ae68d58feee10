/*
 * Gives GSY player listeners a base VideoAllCallBack whose callbacks do nothing by default, so a
 * subclass can override only the events it needs. The first three callbacks write a debug log
 * line. Entering and leaving fullscreen flip the shared GSYVideoManager mute flag, unmuting on
 * entry and muting again on exit.
 */
package cn.talneno.widget

import android.util.Log

import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack

open class VideoCallback: VideoAllCallBack {
    val TAG = "VideoCallback"

    /**
     * Each of these first three callbacks only writes a debug line under TAG.
     */
    override fun onStartPrepared(url: String?, vararg objects: Any) {
        Log.d(TAG, "onStartPrepared")
    }

    override fun onPrepared(url: String?, vararg objects: Any) {
        Log.d(TAG, "onStartPrepared")
    }

    override fun onClickStartIcon(url: String?, vararg objects: Any) {
        Log.d(TAG, "onStartPrepared")
    }

    override fun onClickStartError(url: String?, vararg objects: Any) {}

    override fun onClickStop(url: String?, vararg objects: Any) {}

    override fun onClickStopFullscreen(url: String?, vararg objects: Any) {}

    override fun onClickResume(url: String?, vararg objects: Any) {}

    override fun onClickResumeFullscreen(url: String?, vararg objects: Any) {}

    override fun onClickSeekbar(url: String?, vararg objects: Any) {}

    override fun onClickSeekbarFullscreen(url: String?, vararg objects: Any) {}

    override fun onAutoComplete(url: String?, vararg objects: Any) {}

    override fun onClickStartThumb(url: String?, vararg objects: Any) {}

    override fun onClickBlank(url: String?, vararg objects: Any) {}

    override fun onClickBlankFullscreen(url: String?, vararg objects: Any) {}

    override fun onEnterFullscreen(url: String?, vararg objects: Any) {
        // Sets the flag on the manager singleton, so it applies to whatever player that manager is
        // driving, not just this callback's player.
        GSYVideoManager.instance().isNeedMute = false
    }

    override fun onQuitFullscreen(url: String?, vararg objects: Any) {
        // Mutes again on leaving fullscreen; a subclass that overrides either fullscreen callback
        // without calling super loses this toggle.
        GSYVideoManager.instance().isNeedMute = true
    }

    override fun onEnterSmallWidget(url: String?, vararg objects: Any) {}

    override fun onTouchScreenSeekVolume(url: String?, vararg objects: Any) {}

    override fun onTouchScreenSeekPosition(url: String?, vararg objects: Any) {}

    override fun onTouchScreenSeekLight(url: String?, vararg objects: Any) {}

    override fun onPlayError(url: String?, vararg objects: Any) {}

    override fun onQuitSmallWidget(url: String?, vararg objects: Any) {}

    override fun onComplete(url: String?, vararg objects: Any) {}
}
