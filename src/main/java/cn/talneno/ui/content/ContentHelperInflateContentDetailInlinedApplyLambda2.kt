package cn.talneno.ui.content

import android.view.ViewGroup
import cn.talneno.model.Content

internal class ContentHelperInflateContentDetailInlinedApplyLambda2(
        private val data: Content,
        private val container: ViewGroup,
        private val tag: String?,
        private val position: Int
) : (() -> Unit) {
    override operator fun invoke() {
        container.callOnClick()
    }
}
