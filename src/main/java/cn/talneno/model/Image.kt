/*
 * Holds one image's file reference and four thumbnail variants, and can wrap itself in a
 * LocalMedia for media-handling code.
 */
package cn.talneno.model

import cn.talneno.core.extensions.asDp
import cn.talneno.image.entity.LocalMedia

data class Image(
    val file: String?,
    val thumbS: String?,
    val thumbM: String?,
    val thumbL: String?,
    val thumbO: String?
) {
    // 0 means unset; fall back to the default detail height
    var localDetailHeight: Int = 0
        get() = if (field == 0) { asDp(246) } else { field }

    /**
     * Builds a blank LocalMedia and attaches this image to it.
     */
    fun getLocalMedia(): LocalMedia {
        val localMedia = LocalMedia("", 0)
        localMedia.image = this
        return localMedia
    }
}
