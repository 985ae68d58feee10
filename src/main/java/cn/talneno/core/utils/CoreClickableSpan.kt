/*
 * Base span that adds a long-click hook, plus a nullable-View extension that reads a Boolean tag
 * as a flag.
 */
package cn.talneno.core.utils

import android.text.style.ClickableSpan
import android.view.View

/**
 * 应用内可点击的ClickableSpan
 */
abstract class CoreClickableSpan : ClickableSpan() {

    abstract fun onLongClick(widget: View)
}

/** 视图的 tag 作为布尔标记 */
val View?.tagB: Boolean
    get() = this?.tag as? Boolean ?: false
