/*
 * A ScrollView whose height is capped by maxHeight when it is positive. Otherwise it measures
 * exactly like a normal ScrollView.
 */
package cn.talneno.core.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * 可配置最大高度的ScrollView
 */
class KScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    ScrollView(context, attrs, defStyle) {

    /**
     * 控件最大高度
     */
    var maxHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (maxHeight > 0) {
            // The parent's height spec is replaced by AT_MOST maxHeight, so short content can
            // still shrink the view. With maxHeight 300, the view measures at most 300 whatever
            // the parent offered.
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
