/*
 * LinearLayoutManager subclass carrying an open MILLISECONDS_PER_INCH value of 25 that subclasses
 * can override.
 */
package cn.talneno.ui.im

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * 可调平滑滚动速度的 LinearLayoutManager：MILLISECONDS_PER_INCH 越大滚动越慢
 */
open class SmootherLayoutManager(context: Context?) : LinearLayoutManager(context) {

    open val MILLISECONDS_PER_INCH = 25f
}
