/*
 * LinearLayoutManager whose smooth scroll brings the target item to the middle of the list, not
 * just into view.
 */
package cn.talneno.widget

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * smoothScrollToPosition 时把目标项滚动到列表中间
 */
class CenterLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        // A new scroller is started for each call, and the RecyclerView state is not used.
        val scroller = CenterSmoothScroller(recyclerView.context)
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        // 目标项中心对齐列表中心
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            // Returns the distance from the item's center to the box's center. For a box from 0 to
            // 1000 and an item from 800 to 900, 500 - 850 = -350 moves the item to the middle.
            // snapPreference is ignored.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
        }
    }
}
