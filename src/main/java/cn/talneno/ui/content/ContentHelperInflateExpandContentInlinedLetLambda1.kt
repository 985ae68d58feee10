package cn.talneno.ui.content

import android.view.View
import cn.talneno.model.Content
import cn.talneno.widget.ExpandTextView
import java.util.concurrent.atomic.AtomicReference

internal class ContentHelperInflateExpandContentInlinedLetLambda1(
        private val clickTime: AtomicReference<Long?>,
        private val data: Content,
        private val view: ExpandTextView,
        private val clickCallback: () -> Unit
) : ((View?) -> Unit) {
    override operator fun invoke(clickedView: View?) {
        // Ignore the click that directly follows a collapse
        if (System.currentTimeMillis() - (clickTime.get() ?: 0L) > 500) {
            clickCallback()
        }
    }
}
