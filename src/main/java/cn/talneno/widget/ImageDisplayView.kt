/*
 * Shows a swipeable gallery of images with a "current / total" page counter, sizing the pager from
 * the screen width and the images' proportions. Assigning images resizes the pager, makes the
 * adapter rebuild every page and refreshes the counter. The page listener refreshes the counter on
 * each page change and records the latest scroll state. Each page loads a thumbnail with Glide.
 * Tapping a page opens ContentImagePreviewActivity at that index, passing this view's uniqueId.
 */
package cn.talneno.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import cn.talneno.R
import cn.talneno.core.extensions.toVisibility
import cn.talneno.extension.size
import cn.talneno.image.ContentImagePreviewActivity
import cn.talneno.model.Image

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.layout_image_displayer.view.*

import kotlin.math.roundToInt

class ImageDisplayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Last state reported by the pager's onPageScrollStateChanged; it starts as idle.
     */
    var scrollState = ViewPager.SCROLL_STATE_IDLE
    /**
     * Creation time in milliseconds, fixed for the view's life and handed to every preview launch
     * from this view.
     */
    val uniqueId = System.currentTimeMillis()
    var images: List<Image> = emptyList()
        set(value) {
            field = value
            // Pager height follows the tallest aspect ratio among the images
            val ratio = (value
                .map { image ->
                    try {
                        // size[1] over size[0]; a lookup that throws, for example when there are
                        // too few entries, is logged and counts as 1.
                        image.size[1].toFloat() / image.size[0]
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        1.0f
                    }
                }
                .maxOrNull() ?: 0f)
                .let {
                    // An empty list gives null from maxOrNull, which becomes 0 and then 1 here, so
                    // the pager stays square instead of collapsing to zero height.
                    if (it == 0F) {
                        1f
                    } else {
                        it
                    }
                }
            // Height is the screen width times the largest ratio, e.g. ratios 0.75 and 1.5 on a
            // 1080 px wide screen give 1620 px; requestLayout makes the new height take effect.
            contentVP.layoutParams.height = (resources.displayMetrics.widthPixels * ratio).roundToInt()
            contentVP.requestLayout()
            // Because getItemPosition answers POSITION_NONE, this drops and recreates every page
            // instead of reusing the old ones.
            contentVP.adapter?.notifyDataSetChanged()
            updateIndicator()
        }

    init {
        // Inflating with attachToRoot true puts the pager and indicator under this view, which the
        // synthetic contentVP and indicatorTV lookups below rely on.
        LayoutInflater.from(context).inflate(R.layout.layout_image_displayer, this, true)
        // Keeps two pages on each side of the current one alive, so neighbouring thumbnails are
        // already loaded when swiped to.
        contentVP.offscreenPageLimit = 2
        contentVP.adapter = ImageAdapter()
        // Square placeholder height until images are assigned.
        contentVP.layoutParams.height = resources.displayMetrics.widthPixels
        contentVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                scrollState = state
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                updateIndicator()
            }
        })
    }

    /**
     * Hidden for zero or one image; otherwise shows a 1-based position over the adapter count,
     * e.g. currentItem 1 with five images reads "2 / 5".
     */
    private fun updateIndicator() {
        indicatorTV.visibility = (images.size > 1).toVisibility()
        indicatorTV.text = "${contentVP.currentItem + 1} / ${contentVP.adapter?.count}"
    }

    fun getCurrentItem() = contentVP.currentItem

    fun setCurrentItem(position: Int) {
        // When the page changes, the pager reports it through onPageSelected, which refreshes the
        // counter.
        contentVP.currentItem = position
    }

    inner class ImageAdapter : PagerAdapter() {

        /**
         * A single params instance is shared by every page view that instantiateItem adds.
         */
        val layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        override fun getCount(): Int = images.size

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Each page's key object is its own ImageView, since instantiateItem returns the view
            // it added.
            return view === `object`
        }

        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        /**
         * Adds an ImageView for the position and loads that image's thumbO into it. A tap opens
         * the preview at this position with every image's thumbL value, read from images at tap
         * time.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val thumbO = images[position].thumbO
            return ImageView(container.context)
                .also {
                    container.addView(it, layoutParams)
                    Glide.with(it).load(thumbO).into(it)
                    it.setOnClickListener {
                        ContentImagePreviewActivity.start(
                            context,
                            images.map { image ->
                                image.thumbL
                            } as ArrayList<String>,
                            index = position,
                            view = contentVP,
                            uniqueId = uniqueId
                        )
                    }
                }
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The key is the ImageView itself, so it can be removed directly.
            container.removeView(`object` as View)
        }
    }
}
