/*
 * Click handler that opens the topic detail screen with the content's topic id under "id". Nothing
 * opens if the clicked view or its context is null.
 */
package cn.talneno.ui.content

import android.view.View
import cn.talneno.core.extensions.value
import cn.talneno.model.Content
import cn.talneno.ui.group.TopicDetailActivity
import org.jetbrains.anko.startActivity

internal class OpenTopicClick(
        private val data: Content
) : ((View?) -> Unit) {
    override operator fun invoke(clickedView: View?) {
        clickedView?.context?.startActivity<TopicDetailActivity>(
            "id" to data.topic?.id.value
        )
    }
}
