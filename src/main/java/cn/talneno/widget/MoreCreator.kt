/*
 * Supplies the footer views that SlimAdapter's load-more support shows for each loading state. The
 * loading, pull-to-load-more and error footers are centred, padded TextViews with the matching
 * hint and full-width, wrap-height params. The no-more footer is an empty, zero-sized TextView
 * that takes no space. Tapping the error footer calls the inherited reload().
 */
package cn.talneno.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.idik.lib.slimadapter.ex.loadmore.SimpleLoadMoreViewCreator

class MoreCreator(context: Context) : SimpleLoadMoreViewCreator(context) {
    /**
     * Raw pixels on all four sides, since setPadding takes pixels; the value is read each time a
     * footer is created.
     */
    var padding = 24
    /**
     * Hints are read only when a footer is created, so later changes do not update footers that
     * already exist.
     */
    var pullToLoadMoreHint: CharSequence = "正在加载更多的数据..."
    var loadingHint: CharSequence = "正在加载更多的数据..."
    var noMoreHint: CharSequence = "No MORE."
    var errorHint: CharSequence = "出错啦 点击重试..."

    private val params = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    val paramsZero = ViewGroup.LayoutParams(0, 0)

    var context: Context? = context

    override fun createLoadingView(): View {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(
                padding,
                padding,
                padding,
                padding
            )
            text = loadingHint
            layoutParams = params
        }
    }

    override fun createNoMoreView(): View {
        return TextView(context).apply {
            layoutParams = paramsZero
        }
    }

    override fun createPullToLoadMoreView(): View {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(
                padding,
                padding,
                padding,
                padding
            )
            text = pullToLoadMoreHint
            layoutParams = params
        }
    }

    override fun createErrorView(): View {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(
                padding,
                padding,
                padding,
                padding
            )
            text = errorHint
            setOnClickListener { reload() }
            layoutParams = params
        }
    }
}
