/*
 * Supplies a LinearSmoothScroller whose speed comes from its layout manager's
 * MILLISECONDS_PER_INCH.
 */
package cn.talneno.ui.im

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * 按外部 MILLISECONDS_PER_INCH 计算滚动速度
 *
 * @param outer SmootherLayoutManager
 * @param context Context
 */
class SmootherScroller(
  private val outer: SmootherLayoutManager,
  context: Context
) : LinearSmoothScroller(context) {
  /**
   * Time per pixel is that per-inch time divided by the screen's dots per inch.
   */
  override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) = outer.MILLISECONDS_PER_INCH / displayMetrics.densityDpi
}
