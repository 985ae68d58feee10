/*
 * Local picture or video identified by path. isVideo is true once a video is attached or the path
 * ends in lowercase .mp4. Equality covers only path and lastUpdateAt.
 */
package cn.talneno.image.entity

import cn.talneno.model.Image
import cn.talneno.model.Video

/**
 * 描述: 本地图片或视频；已上传的以 image / video 表示
 */
data class LocalMedia(
        val path: String = "",
        val lastUpdateAt: Long = 0L
) {
    var image: Image? = null
    var video: Video? = null
    var isChecked: Boolean = false

    val isVideo: Boolean
        get() = video != null || path.endsWith(".mp4")
}
