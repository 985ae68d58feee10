/*
 * Binds SlimAdapter item layouts for spacer, empty-state and divider wrapper types, and adds Glide
 * image-loading helpers to IViewInjector. The circle, radius and plain image helpers all forward
 * to the full image function. That function picks decode options by path type, stacks bitmap
 * transformations and sets the placeholder and error image. It then attaches a listener that loops
 * GIFs and loads into the ImageView found by id. Every injector shares one lazily created
 * application context, so requests are not tied to an activity.
 */
package cn.talneno.core.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.topPadding

import cn.talneno.core.Core
import cn.talneno.core.R
import cn.talneno.core.wrapper.Divider
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.core.wrapper.ExtraSpace

// 使用整个应用程序的上下文，延迟初始化
val IViewInjector<*>.context: Context by lazy { Core.instance.applicationContext }


fun SlimAdapter.registerExtraSpace(): SlimAdapter = this.register<ExtraSpace>(R.layout.item_extra_space) { data, injector ->
    val (size, horizontal) = data
    injector.with<View>(R.id.item) {
        if (horizontal) {
            it.layoutParams.width = size
            it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            it.layoutParams.height = size
            it.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

    }
}

fun SlimAdapter.registerEmpty(): SlimAdapter = this.register<EmptyWrapper>(R.layout.item_empty) { data, injector ->
    injector.text(R.id.contentTV, data.content).with<View>(R.id.item) {
        // Only positive values override padding, so zero or negative keeps the layout's own
        // padding.
        if (data.bottomPaddingDP > 0) {
            it.bottomPadding = data.bottomPaddingDP.asDp()
        }
        if (data.topPaddingDP > 0) {
            it.topPadding = data.topPaddingDP.asDp()
        }
    }
}

/**
 * The divider's color comes entirely from a ColorDrawable background on the item view.
 */
fun SlimAdapter.registerDivider(): SlimAdapter = this.register<Divider>(R.layout.item_divider) { data, injector ->
    injector.background(R.id.item, ColorDrawable(data.colorInt))
}

/**
 * 加载圆形图片<p/>
 */
fun IViewInjector<*>.imageCircle(id: Int, path: Any, placeHolderResource: Int? = null): IViewInjector<*> = this.image(id, path, circle = true, placeHolderResource = placeHolderResource)

/**
 * 加载图片<p/>
 */
fun IViewInjector<*>.image(id: Int, path: Any?, placeHolderResource: Int? = null): IViewInjector<*> = this.image(id, path, false, 0, true, placeHolderResource)

/**
 * 加载圆角图片<p/>
 */
fun IViewInjector<*>.imageRadius(id: Int, path: Any, radiusDP: Int, placeHolderResource: Int? = null): IViewInjector<*> = this.image(id, path, false, radiusDP, true, placeHolderResource)

/**
 * 加载图片<p/>
 */
fun IViewInjector<*>.image(
    id: Int, path: Any?, circle: Boolean = false, radiusDP: Int = 0,
    centerCrop: Boolean = true,
    placeHolderResource: Int? = null,
    placeHolderDrawable: Drawable? = null
): IViewInjector<*> {
    // Only String paths ask Glide to prefer RGB_565 decoding to save memory; Int and other paths
    // use default options.
    var request = when (path) {
        is Int -> Glide.with(context).load(path)
        is String -> Glide.with(context).load(path).apply(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
        else -> Glide.with(context).load(path)
    }
    // Order matters because transformations run in list order. For example, centerCrop=true and
    // radiusDP=8 give [CenterCrop, RoundedCorners(8.asDp(), 0)], which crops first and then
    // rounds.
    val list = mutableListOf<Transformation<Bitmap>>()
    if (centerCrop) list.add(CenterCrop())
    if (radiusDP > 0) list.add(RoundedCornersTransformation(radiusDP.asDp(), 0))
    if (circle) list.add(CircleCrop())


    // With centerCrop false, no radius and no circle, the list is empty and the bitmap is shown
    // untransformed.
    if (list.isNotEmpty()) {
        //使用了 MultiTransformation，这个类可以同时处理多个转换操作。
        request = request.transform(MultiTransformation<Bitmap>(list))
    }
    // The same image serves as both the loading and the failure image.
    placeHolderResource?.run {
        request.error(this)
        request.placeholder(this)
    }

    placeHolderDrawable?.run {
        request.error(this)
        request.placeholder(this)
    }
    //GIF 图片无限循环播放
    request = request.listener(object : RequestListener<Drawable> {
        // Returning false lets Glide still place the resource into the view.
        override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            if (resource is GifDrawable) {
                resource.setLoopCount(GifDrawable.LOOP_FOREVER)
            }
            return false
        }

        // Returning false leaves failure handling, such as showing the error image, to Glide.
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean = false
    })

    // Returning the injector keeps calls chainable.
    request.into(findViewById<ImageView>(id))
    return this
}
