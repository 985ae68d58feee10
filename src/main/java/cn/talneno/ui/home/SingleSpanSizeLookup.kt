/*
 * Span lookup that gives every grid position a width of one span.
 */
package cn.talneno.ui.home

import androidx.recyclerview.widget.GridLayoutManager

class SingleSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = 1
}
