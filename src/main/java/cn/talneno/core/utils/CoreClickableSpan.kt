package cn.talneno.core.utils

import android.text.style.ClickableSpan
import android.view.View

/**
 * 应用内可点击的ClickableSpan
 */
abstract class CoreClickableSpan : ClickableSpan() {

    abstract fun onLongClick(widget: View)
}
