/*
 * Glide listener that blurs the loaded bitmap into the fragment's blurIV view rather than letting
 * Glide show it; failed loads are left to Glide's usual handling.
 */
package cn.talneno.ui.usercenter

import android.graphics.Bitmap
import android.widget.ImageView
import cn.talneno.R
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import jp.wasabeef.blurry.Blurry

class BlurAvatarListener(private val fragment: UserCenterFragment) : RequestListener<Bitmap> {

    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        // Posting delays the blur until blurIV is attached; inside the post the view is fetched
        // again, since the fragment may have lost its view by then.
        fragment.view!!.findViewById<ImageView>(R.id.blurIV).post {
            fragment.view?.let { Blurry.with(fragment.context).radius(25).sampling(6).animate(0).from(resource!!).into(it.findViewById<ImageView>(R.id.blurIV)) }
        }
        // Returning true marks the resource as handled, so Glide does not also set it on the
        // target.
        return true
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
        return false
    }
}
