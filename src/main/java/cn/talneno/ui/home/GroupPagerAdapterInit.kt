/*
 * Provides a factory for a PagerAdapter that splits the fragment's groups list into pages of
 * groupPerPage items, each shown as a three-column grid RecyclerView. The page count is read from
 * fragment.groupPage, so it must agree with groups and groupPerPage.
 */
package cn.talneno.ui.home

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import cn.talneno.R
import kotlin.math.min
import net.idik.lib.slimadapter.SlimAdapter

class GroupPagerAdapterInit(private val fragment: HomeGroupSingleFragment) : () -> PagerAdapter {
    override fun invoke() = object : PagerAdapter() {
        override fun getCount(): Int {
            return fragment.groupPage
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val count = fragment.groups?.size ?: 0
            // Worked example: 10 groups at 6 per page gives page 0 the range 0..6 and page 1 the
            // range 6..10, with end clamped to the list size; start must not pass the list size or
            // subList fails.
            val start = position * fragment.groupPerPage
            val end = min(count, start + fragment.groupPerPage)
            // A null groups list gives an empty page.
            val list = fragment.groups?.subList(start, end) ?: listOf()
            return (fragment.layoutInflater.inflate(R.layout.item_home_group_page, container, false) as RecyclerView)
                .apply {
                    if (this.adapter == null) {
                        this.adapter = fragment.getGroupAdapter()
                        // Every cell spans 1 of the 3 columns, so each row holds three groups.
                        layoutManager = GridLayoutManager(fragment.context, 3).apply {
                            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                                override fun getSpanSize(position: Int): Int {
                                    return 1
                                }
                            }
                        }
                    }
                    (adapter as SlimAdapter).updateData(list)
                    // The page view is both added to the container and returned as the page key,
                    // which is why isViewFromObject compares the view to the key and destroyItem
                    // casts the key back to a View.
                    container.addView(this)
                }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
