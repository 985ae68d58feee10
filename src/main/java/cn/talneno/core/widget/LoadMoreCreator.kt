/*
 * Supplies the footer views that a SimpleLoadMoreViewCreator shows for its loading, pull-to-load,
 * no-more and error states, building a fresh TextView each time the base class asks for one. The
 * loading, pull-to-load and error views share one centred, padded, full-width style and read their
 * text from the mutable hint fields when they are built, so a hint change only reaches views
 * created afterwards. The no-more state is a view with zero size.
 */
package cn.talneno.core.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.idik.lib.slimadapter.ex.loadmore.SimpleLoadMoreViewCreator
import org.jetbrains.anko.setTextColor

class LoadMoreCreator(var context: Context) : SimpleLoadMoreViewCreator(context) {

    var loadingHint: CharSequence = "正在加载更多..."

    var noMoreHint: CharSequence = "No MORE."

    var pullToLoadMoreHint: CharSequence = "正在加载更多..."

    var errorHint: CharSequence = "出错啦 点击重试..."

    /**
     * Applied in pixels to all four sides, because setPadding takes pixel values.
     */
    var padding = 24

    private val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun createLoadingView(): View {
        val loadingTV = TextView(context)
        loadingTV.setTextColor(Color.parseColor("#99ffffff"))
        loadingTV.gravity = Gravity.CENTER
        loadingTV.setPadding(padding, padding, padding, padding)
        loadingTV.text = loadingHint
        loadingTV.layoutParams = params
        return loadingTV
    }

    override fun createNoMoreView(): View {
        val noMoreTV = TextView(context)
        // Zero width and height keep the no-more footer from taking any space.
        noMoreTV.layoutParams = paramsZero
        return noMoreTV
    }

    override fun createPullToLoadMoreView(): View {
        val pullToLoadTV = TextView(context)
        pullToLoadTV.setTextColor(Color.parseColor("#99ffffff"))
        pullToLoadTV.gravity = Gravity.CENTER
        pullToLoadTV.setPadding(padding, padding, padding, padding)
        pullToLoadTV.text = pullToLoadMoreHint
        pullToLoadTV.layoutParams = params
        return pullToLoadTV
    }

    override fun createErrorView(): View {
        val errorTV = TextView(context)
        errorTV.setTextColor(Color.parseColor("#99ffffff"))
        errorTV.gravity = Gravity.CENTER
        errorTV.setPadding(padding, padding, padding, padding)
        errorTV.text = errorHint
        // Tapping the error footer calls the base class's reload() to retry loading.
        errorTV.setOnClickListener {
            reload()
        }
        errorTV.layoutParams = params
        return errorTV
    }

    val paramsZero = ViewGroup.LayoutParams(0, 0)
}
