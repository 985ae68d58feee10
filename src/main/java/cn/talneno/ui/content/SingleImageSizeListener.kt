/*
 * Sizes the single-image card from the loaded bitmap's aspect ratio, then loads the same URL into
 * the card's image view. The height fills the container width but is capped at 280 dp, and the
 * width is derived back from that height so the ratio holds. Returning false lets Glide finish
 * delivering the bitmap to its own target.
 */
package cn.talneno.ui.content

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import cn.talneno.R
import cn.talneno.core.extensions.asDp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlin.math.roundToInt

class SingleImageSizeListener internal constructor(
        private val root: ViewGroup,
        private val url: String?,
        private val container: ViewGroup
) : RequestListener<Bitmap> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
        return false
    }

    override fun onResourceReady(
            bitmap: Bitmap?,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
    ): Boolean {
        // A null bitmap counts as 1×1, i.e. square.
        val bitmapWidth = bitmap?.width ?: 1
        val bitmapHeight = bitmap?.height ?: 1
        val containerWidth = container.width.toFloat()
        // For example, a 1000 px container and an 800×1600 bitmap give a full height of 2000 px,
        // capped to 280 dp (840 px at density 3).
        val h = Math.min((containerWidth * bitmapHeight / bitmapWidth).roundToInt(), 280.asDp())
        // Continuing: width = 840 × 800 / 1600 = 420 px. When the cap does not apply, the width
        // equals the container width.
        val w = (h * bitmapWidth.toFloat() / bitmapHeight).roundToInt()
        val imagesCard = root.findViewById<CardView>(R.id.imagesSingleCV)
        val layoutParams = imagesCard.layoutParams
        layoutParams.width = w
        layoutParams.height = h
        // Assigning the layout params back makes the card lay out again at the new size.
        root.findViewById<CardView>(R.id.imagesSingleCV).layoutParams = layoutParams
        // The tag records which URL this card was sized for.
        root.findViewById<CardView>(R.id.imagesSingleCV).tag = url
        Glide.with(root.findViewById<ImageView>(R.id.imageSingleIV))
                .load(url)
                .placeholder(R.drawable.holder_4)
                .into(root.findViewById<ImageView>(R.id.imageSingleIV))
        return false
    }
}
