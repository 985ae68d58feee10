/*
 * Holds an uploaded video's file, URL and cover; every read of localMedia builds a new LocalMedia
 * whose video points back to this instance.
 */
package cn.talneno.model

import cn.talneno.image.entity.LocalMedia

data class Video(
    val file: String?,
    var videoUrl: String?,
    val coverUrl: String?
) {
    val localMedia: LocalMedia
        get() {
            return LocalMedia("", 0L).also {
                it.video = this
            }
        }
}
