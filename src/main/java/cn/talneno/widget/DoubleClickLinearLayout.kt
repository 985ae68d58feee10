/*
 * LinearLayout that reports double taps on itself or anywhere over its children while dispatching
 * every event to them as usual. dispatchTouchEvent feeds each event to a GestureDetector first,
 * then to the normal dispatch, and always claims the event so the rest of the gesture, including
 * the second tap, keeps arriving.
 */
package cn.talneno.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * 可监听双击的 LinearLayout，子 View 的点击照常分发
 */
open class DoubleClickLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Null until setOnDoubleTap is called; only one listener is kept, and a later call replaces
     * it.
     */
    private var doubleTapListener: (() -> Unit)? = null

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            doubleTapListener?.invoke()
            return true
        }
    })

    fun setOnDoubleTap(listener: () -> Unit) {
        doubleTapListener = listener
    }

    // 先交给手势识别，再照常分发；始终接收后续事件，以便识别第二次点击
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        detector.onTouchEvent(ev)
        super.dispatchTouchEvent(ev)
        // Returning true even when no child took the down event keeps later events of the gesture
        // coming to this layout.
        return true
    }
}
