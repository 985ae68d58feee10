package cn.talneno.ui.content

import android.view.View
import cn.talneno.model.Content
import cn.talneno.widget.DoubleClickLinearLayout
import org.jetbrains.anko.startActivity

class ContentDetailActivityInflateContentInlinedApplyLambda3(private val layout: DoubleClickLinearLayout,
                                        private val activity: ContentDetailActivity,
                                        private val content: Content) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.startActivity<ContentDetailActivity>("id" to content.rootContent!!.id)
    }
}
