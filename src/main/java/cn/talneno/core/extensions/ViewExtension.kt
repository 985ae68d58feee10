/*
 * Small View helpers for visibility, a per-view click throttle, and top-level shortcuts that
 * forward to the Int resource and dp extensions.
 */
package cn.talneno.core.extensions

import android.graphics.drawable.Drawable
import android.view.View

import java.util.WeakHashMap

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View?.isVisible(): Boolean = this?.visibility == View.VISIBLE

val View?.isVisible: Boolean
    /**
     * JvmName keeps this getter's JVM signature from clashing with the isVisible() function above;
     * a null view counts as not visible.
     */
    @JvmName("isViewVisible") get() = isVisible()

private val lastClicks = WeakHashMap<View, Long>()

/** 防止连续点击: 同一视图 500ms 内只响应一次 */
fun View.clickEnable(): Boolean {
    val now = System.currentTimeMillis()
    // The time is stored even when a click is refused. A view's first click passes because last is
    // 0, while taps every 300 ms keep being refused until a gap longer than 500 ms.
    val last = lastClicks.put(this, now) ?: 0L
    return now - last > 500
}

fun resColor(id: Int): Int = id.resColor()

fun resString(id: Int): String = id.resString()

fun resDrawable(id: Int): Drawable = id.resDrawable()

fun asDp(value: Int): Int = value.asDp()
