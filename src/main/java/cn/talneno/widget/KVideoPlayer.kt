/*
 * Reuses the GSY standard video player and changes only its layout, inflating
 * widget_k_video_player.
 */
package cn.talneno.widget

import android.content.Context
import android.util.AttributeSet

import cn.talneno.R

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class KVideoPlayer(context: Context?, attrs: AttributeSet?) : StandardGSYVideoPlayer(context, attrs) {
    override fun getLayoutId(): Int {
        return R.layout.widget_k_video_player
    }
}
