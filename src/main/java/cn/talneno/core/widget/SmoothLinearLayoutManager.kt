/*
 * A LinearLayoutManager whose smooth scrolls use a LinearSmoothScroller with an adjustable speed,
 * set by factor and divided by the screen density.
 */
package cn.talneno.core.widget

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SmoothLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    var toCenter = false
    var factor = 55f

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        super.smoothScrollToPosition(recyclerView, state, position)
        val smoothScroller =
            object : LinearSmoothScroller(recyclerView.context) {
                //每像素滑动耗时，factor越大，速度越慢
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    // The result is milliseconds per pixel, so at densityDpi 440 the default
                    // factor 55 gives 0.125 ms per pixel.
                    return factor / displayMetrics.densityDpi
                }
            }
        smoothScroller.targetPosition = position
        try {
            // Any Throwable from starting the scroll is printed instead of reaching the caller.
            startSmoothScroll(smoothScroller)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
