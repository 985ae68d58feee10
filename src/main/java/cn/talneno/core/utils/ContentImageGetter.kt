/*
 * Supplies drawables for images in Html text. Each call returns a LevelListDrawable showing a
 * placeholder at once, while Glide loads the source with rounded corners. When the load is ready,
 * the drawable switches to the image and the target view's TextViews are asked to redraw. The
 * display size is read from the source string and limited by the size property.
 */
package cn.talneno.core.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.children

import cn.talneno.core.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.imageSize
import cn.talneno.core.extensions.restrictMax
import cn.talneno.core.extensions.restrictMin

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * 文章内容图片加载
 * @param mContext 上下文
 * @param v 要显示的View
 * @param size 图片显示的最大尺寸
 * @constructor
 */
class ContentImageGetter(private val mContext: Context, val v: View, val size: Int = asDp(19)) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable? {

        // This local size shadows the property. Index 0 is used as the width and index 1 as the
        // height.
        val size = source.imageSize.restrictMax(0, size).restrictMin(0, size)
        val levelDrawable = LevelListDrawable()
        levelDrawable.run {
            addLevel(0, 0, ContextCompat.getDrawable(mContext, R.drawable.ic_image_placeholder))
            // Bounds run from x=6 to width+12, so a 50-wide image gets 6..62.
            setBounds(6, 0, size[0] + 12, size[1])
        }
        Glide.with(mContext).asDrawable().load(source)
                .transform(RoundedCornersTransformation(asDp(4), 0))
                .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(object : SimpleTarget<Drawable>() {

                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        resource.setBounds(0, 0, size[0], size[1])
                        // Level 0 holds the placeholder and level 1 the loaded image, so
                        // setLevel(1) swaps the placeholder for the image.
                        levelDrawable.addLevel(1, 1, resource)
                        levelDrawable.run {
                            setBounds(6, 0, size[0] + 12, size[1])
                            setLevel(1)
                        }
                        // The drawable is already placed in the text, so the view must redraw to
                        // show the new level. Only a TextView itself, or the direct TextView
                        // children of a ViewGroup, are invalidated.
                        val v = this@ContentImageGetter.v
                        if(v is TextView){
                            v.postInvalidate()
                        }
                        (v as? ViewGroup)?.children?.forEach {
                            if(it is TextView){
                                it.postInvalidate()
                            }
                        }
                    }
                })
        return levelDrawable
    }

}
