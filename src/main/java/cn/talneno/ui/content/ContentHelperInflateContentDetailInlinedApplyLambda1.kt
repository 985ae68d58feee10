package cn.talneno.ui.content

import android.view.View
import android.view.ViewGroup
import cn.talneno.core.extensions.value
import cn.talneno.model.Content
import cn.talneno.ui.group.TopicDetailActivity
import org.jetbrains.anko.startActivity

internal class ContentHelperInflateContentDetailInlinedApplyLambda1(
        private val data: Content,
        private val container: ViewGroup,
        private val tag: String?,
        private val position: Int
) : ((View?) -> Unit) {
    override operator fun invoke(clickedView: View?) {
        clickedView?.context?.startActivity<TopicDetailActivity>(
            "id" to data.topic?.id.value
        )
    }
}
