/*
 * Shows the pictures handed over in ImagePickerActivity.cache as full-screen pages in a ViewPager,
 * with a horizontal strip of thumbnails underneath. The page adapter and the thumbnail adapter
 * both read the shared images list by position, so toggling a check, tapping a thumbnail or
 * dragging one changes that list and then refreshes both views. Back and continue replace the
 * cache with the checked pictures only, and continue also posts ImagePreviewNextEvent. The layout
 * must be set and images filled before setup runs, because setup indexes images by the pager's
 * current item.
 */
package cn.talneno.image

import android.content.Context
import android.graphics.Color
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ImagePreviewNextEvent
import cn.talneno.core.annotation.Backable
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.image
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.visible
import cn.talneno.image.entity.LocalMedia
import cn.talneno.widget.CenterLayoutManager

import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration

import java.util.Collections

import kotlinx.android.synthetic.main.activity_image_preview.*

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick

@Backable
class ImagePreviewActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * Single list behind both the pager pages and the thumbnails; a drag in the strip swaps
     * entries here, so both views follow the new order.
     */
    var images = arrayListOf<LocalMedia>()


    val adapter: FragmentPagerAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {

            override fun getItem(position: Int): Fragment =
                    PreviewItemFragment.newInstance(this@ImagePreviewActivity.images[position])

            override fun getCount(): Int = images.size

            // pages are kept by picture, and placed again when the pictures are reordered
            override fun getItemId(position: Int): Long = images[position].hashCode().toLong()

            /**
             * Returning POSITION_NONE makes each notifyDataSetChanged re-place every page, so
             * pages follow their pictures after a swap.
             */
            override fun getItemPosition(`object`: Any): Int = POSITION_NONE

        }
    }

    /**
     * Lazy, and its first use attaches it to selectedRecyclerView, so it must not be touched
     * before setContentView.
     */
    val selectedAdapter: SlimAdapter by lazy {
        SlimAdapter.create(SlimAdapterEx::class.java)
                .register<LocalMedia>(R.layout.item_image_preview_selected) { media, injector ->
                    val path = media.path
                    injector.image(R.id.image, path.orEmpty())
                    // The thumbnail whose index equals the pager's current page is drawn selected,
                    // which is why a page change rebinds the whole strip.
                    val indexOf = images.indexOf(media)
                    injector.selected(R.id.image, indexOf == viewPager.currentItem)
                    injector.clicked(R.id.image) {
                        // The index is looked up at click time rather than at bind time, because a
                        // drag may have moved this picture since it was bound.
                        if (images.contains(media)) {
                            val index = images.indexOf(media)
                            viewPager.setCurrentItem(index, false)
                            // Called directly so the check icon and strip update at once; if the
                            // pager also reports the change, the second call does no reset because
                            // previousPos already equals index.
                            onPageSelected(index)
                        }
                    }
                }
                .attachTo(selectedRecyclerView.also {
                    it.layoutManager = CenterLayoutManager(this, RecyclerView.HORIZONTAL, false)
                    it.addItemDecoration(SelectedItemDecoration(this@ImagePreviewActivity))
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        // A null cache counts as empty; with nothing to show the activity closes before setup,
        // which would fail on images[0].
        images.addAll(ImagePickerActivity.cache.orEmpty())
        if (images.isEmpty()) {
            finish()
            return
        }
        setup()
    }

    private fun setup() {
        backIV.onClick {
            val collection = images.filter { it.isChecked }
            // Back keeps only the checked pictures, replacing the list the picker passed in.
            ImagePickerActivity.cache = collection as ArrayList<LocalMedia>
            finish()
        }
        rightIV.visible()
        rightIV.imageResource = R.drawable.image_check
        rightIV.onClick {
            val media = images[viewPager.currentItem]
            // Toggles the current page's picture, then refreshes the icon and counter.
            media.isChecked = !images[viewPager.currentItem].isChecked
            onSelectedChange()
        }
        continueTV.onClick {
            val collection = images.filter { it.isChecked }
            ImagePickerActivity.cache = collection as ArrayList<LocalMedia>
            RxBus.defaultBus.post(ImagePreviewNextEvent())
            finish()
        }
        viewPager.addOnPageChangeListener(this)
        viewPager.adapter = adapter
        viewPager.currentItem = 0

        // Selected thumbnails can be reordered by dragging them sideways
        object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Each onMove swaps neighbouring entries, so dragging thumbnail 0 past thumbnail 1
                // swaps images[0] and images[1], and page 0 then shows the former second picture.
                Collections.swap(images, viewHolder.layoutPosition, target.layoutPosition)
                selectedAdapter.notifyItemMoved(viewHolder.layoutPosition, target.layoutPosition)
                adapter.notifyDataSetChanged()
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                selectedAdapter.notifyDataSetChanged()
            }

            override fun isItemViewSwipeEnabled(): Boolean {
                return super.isItemViewSwipeEnabled()
            }
        }.apply { ItemTouchHelper(this).attachToRecyclerView(selectedRecyclerView) }

        selectedAdapter.updateData(images)
        // Sets the first page's check icon and counter, since nothing else does before the user
        // acts.
        onSelectedChange()
    }

    private fun onSelectedChange() {
        val collection = images.filter { it.isChecked }
        val size = collection.size
        rightIV.isSelected = images[viewPager.currentItem].isChecked
        // With no checked picture the counter is hidden and continue is disabled; with three
        // checked it shows "3".
        continueCountTV.visibility = (size > 0).toVisibility()
        continueCountTV.text = size.toString()
        continueTV.isEnabled = size > 0
    }

    var previousPos = -1

    override fun onPageSelected(position: Int) {
        if (previousPos != -1 && previousPos != position) {
            // Reset the page that was shown before
            val fragment = adapter.instantiateItem(viewPager, previousPos) as PreviewItemFragment
            fragment.resetView()
        }
        // Ignores positions outside images, so a bad index never reaches images[position].
        if (images.isNotEmpty() && images.size > position) {
            val checked = images[position].isChecked
            rightIV.isSelected = checked
            previousPos = position
            syncSelectedImageState()
        }
    }

    /**
     * Rebinds the strip so the selected mark moves, then scrolls it to the thumbnail of the
     * current page.
     */
    private fun syncSelectedImageState() {
        selectedAdapter.notifyDataSetChanged()
        val localMedia = images[viewPager.currentItem]
        val indexOf = images.indexOf(localMedia)
        if (indexOf >= 0) {
            selectedRecyclerView.smoothScrollToPosition(indexOf)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }


    /**
     * Gives every thumbnail a transparent 8 line on the right, top and bottom, and the first one
     * also on the left, so the strip has the same 8 gap at its start, between items and at its
     * end.
     */
    class SelectedItemDecoration(context: Context) : Y_DividerItemDecoration(context) {
        override fun getDivider(itemPosition: Int): Y_Divider {
            val builder = Y_DividerBuilder()
                    .apply {
                        if (itemPosition == 0) {
                            setLeftSideLine(true, Color.TRANSPARENT, 8f, 0f, 0f)
                        }
                        setRightSideLine(true, Color.TRANSPARENT, 8f, 0f, 0f)
                        setTopSideLine(true, Color.TRANSPARENT, 8f, 0f, 0f)
                        setBottomSideLine(true, Color.TRANSPARENT, 8f, 0f, 0f)
                    }
            return builder.create()
        }

    }


}
