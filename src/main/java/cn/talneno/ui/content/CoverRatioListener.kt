/*
 * Glide listener that, once a cover bitmap arrives, caches its height-to-width ratio under the
 * cover URL and then notifies the caller. Both callbacks return false, so Glide still delivers the
 * result to its target.
 */
package cn.talneno.ui.content

import android.graphics.Bitmap
import cn.talneno.AppShare
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class CoverRatioListener internal constructor(
        private val coverUrl: String?,
        private val onGetRatio: () -> Unit
) : RequestListener<Bitmap> {
    /**
     * On failure nothing is cached and onGetRatio is not called.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
        return false
    }

    override fun onResourceReady(
            resource: Bitmap?,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
    ): Boolean {
        // A missing bitmap falls back to 1×1, giving a ratio of 1.
        val width = resource?.width ?: 1
        val height = resource?.height ?: 1
        // For example, 1080×720 stores 720 / 1080 ≈ 0.667, and it is cached before onGetRatio
        // runs.
        AppShare.imageRatioCache[coverUrl] = height.toFloat() / width
        onGetRatio()
        return false
    }
}
