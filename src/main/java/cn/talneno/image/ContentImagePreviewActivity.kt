/*
 * Shows a swipeable full-screen preview of a list of images and can save the current one to the
 * gallery. start serialises the image list to JSON with other options into an Intent, and onCreate
 * reads them back and binds one PreviewItemFragment per image through a FragmentPagerAdapter.
 * onPageSelected records the current page in previousPos, which both resets the page left behind
 * and chooses the image to save. Saving loads that image into saveIV, then renders saveRL to a
 * bitmap file and adds it to the media store.
 */
package cn.talneno.image

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.Core
import cn.talneno.core.annotation.Backable
import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.store.getSession
import cn.talneno.core.utils.FileUtils
import cn.talneno.core.widget.SimpleToast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.reflect.TypeToken

import io.reactivex.Observable

import java.io.File

import kotlinx.android.synthetic.main.activity_content_image_preview.*

import org.jetbrains.anko.onClick

@Backable
class ContentImagePreviewActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * Image sources, each passed unchanged to a PreviewItemFragment and to Glide; filled in
     * onCreate before the adapter is first used.
     */
    lateinit var images: ArrayList<String>

    var index: Int = 0

    var fadeOut: Boolean = false

    var uniqueId: Long = 0

    /**
     * Stays -1 until the first onPageSelected, then always holds the current page, so the save
     * handler indexes images with it.
     */
    var previousPos: Int = -1

    var showSave: Boolean = true

    val adapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return PreviewItemFragment.newInstance(images[position])
            }

            override fun getCount(): Int {
                return images.size
            }

            override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
                super.setPrimaryItem(container, position, obj)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_image_preview)
        // Must read the same JSON shape that start writes with Core.gson.toJson.
        images = Core.gson.fromJson(
            intent.getStringExtra(KEY_IMAGES),
            object : TypeToken<ArrayList<String>>() {}.type
        )
        // Falls back to the field's current value, 0, when the extra is missing.
        index = intent.getIntExtra(KEY_INDEX, index)
        fadeOut = intent.getBooleanExtra(KEY_FADE_OUT, false)
        uniqueId = intent.getLongExtra(KEY_UNIQUE_ID, 0)
        showSave = intent.getBooleanExtra(KEY_SHOW_SAVE, showSave)
        contentVP.addOnPageChangeListener(this)
        contentVP.adapter = adapter
        contentVP.currentItem = index
        // Called directly so that previousPos and the indicator are set even if the pager reports
        // no selection for the initial item.
        onPageSelected(index)
        // A single image needs no "1 / 1" counter.
        indicatorTV.visibility = if (images.size > 1) View.VISIBLE else View.GONE
        saveTV.visibility = showSave.toVisibility()
        saveTV.onClick {
            // Disabled until the save finishes or the load fails, so repeated taps cannot start
            // overlapping saves.
            saveTV.isEnabled = false
            // For example, a click at millis 1700000000000 gives
            // <globleImageDir>/snapshot_1700000000000.jpg; the !! throws if no session exists.
            var path = "${getSession(this)!!.io.globleImageDir}" +
                    File.separator +
                    "snapshot_" + System.currentTimeMillis() + ".jpg"
            // Renders saveRL into a bitmap once the current image has loaded into saveIV
            var saveImage = {
                it.postDelayed({
                    // Captures saveRL as drawn, so it runs after the 200 ms delay to let the
                    // freshly set drawable reach the screen.
                    Observable.create<String> {
                        FileUtils.saveBitmap(
                            this,
                            FileUtils.getBitmapFromView(saveRL),
                            path
                        )
                        FileUtils.insertImageToMedia(path)
                        it.onNext(path)
                        it.onComplete()
                    }.asNet()
                        .doAfterTerminate {
                            saveTV.isEnabled = true
                        }
                        .subscribeNext {
                            SimpleToast.show("图片已保存到相册")
                        }
                }, 200L)
            }
            // Both listener methods return false, so Glide still sets the drawable or its failure
            // handling on saveIV; the capture starts only from onResourceReady.
            Glide.with(this)
                .load(images[previousPos])
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        SimpleToast.show("图片失败")
                        saveTV.isEnabled = true
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        saveImage()
                        return false
                    }
                })
                .into(saveIV)
        }
    }

    override fun finish() {
        super.finish()
        // Only the fallback branch of start sets KEY_FADE_OUT, so only those launches replace the
        // exit animation with a fade; shared-element launches keep their own return transition.
        if (fadeOut)
            overridePendingTransition(R.anim.empty, R.anim.abc_fade_out)
    }

    companion object {

        const val KEY_IMAGES = "images"

        const val KEY_INDEX = "index"

        const val KEY_FADE_OUT = "fade_out"

        const val KEY_UNIQUE_ID = "unique_id"

        const val KEY_SHOW_SAVE = "show_save"

        /**
         * For example, start(ctx, listOf(a, b, c), 1) opens on b with the counter "2 / 3".
         */
        fun start(
            context: Context,
            images: ArrayList<String>,
            index: Int,
            view: View? = null,
            uniqueId: Long? = null,
            showSave: Boolean = true
        ) {
            // An empty list returns without launching, so onCreate never indexes an empty list.
            if (images.isEmpty()) return
            val intent = Intent(context, ContentImagePreviewActivity::class.java)
            intent.putExtra(KEY_IMAGES, Core.gson.toJson(images))
            intent.putExtra(KEY_INDEX, index)
            intent.putExtra(KEY_UNIQUE_ID, uniqueId)
            intent.putExtra(KEY_SHOW_SAVE, showSave)
            // A shared-element transition needs both a source view and an activity context;
            // otherwise the preview fades in instead.
            if (view != null && context is BaseActivity) {
                val compat =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(context, view, "test")
                context.startActivity(intent, compat.toBundle())
            } else {
                intent.putExtra(KEY_FADE_OUT, true)
                context.startActivity(intent)
                if (context is Activity)
                    context.overridePendingTransition(R.anim.abc_fade_in, R.anim.empty)
            }
        }

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * For example, opening at index 2 of 5 skips the reset and shows "3 / 5"; swiping to 3 then
     * resets the fragment at 2 and shows "4 / 5".
     */
    override fun onPageSelected(position: Int) {
        if (previousPos != -1 && previousPos != position) {
            (adapter.instantiateItem(contentVP, previousPos) as PreviewItemFragment).resetView()
        }
        previousPos = position
        indicatorTV.text = "${position + 1} / ${images.size}"
    }
}
