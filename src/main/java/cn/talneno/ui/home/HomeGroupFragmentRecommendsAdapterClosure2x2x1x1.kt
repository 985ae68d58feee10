package cn.talneno.ui.home

import androidx.recyclerview.widget.GridLayoutManager

class HomeGroupFragmentRecommendsAdapterClosure2x2x1x1 : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = 1
}
