/*
 * Handles a successful publish result in one of two ways. For video, it marks the editing draft
 * complete with the new id and posts it to the shared publishing state, keeping the hide flag
 * already there. Otherwise it runs the finish callback, broadcasts a content-modified event and
 * opens the new content's detail screen with sharing on.
 */
package cn.talneno.ui.content

import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.bus.ContentModifiedEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.net.result.NetResult
import cn.talneno.model.Content
import cn.talneno.model.ContentEditing
import org.jetbrains.anko.startActivity

internal class PublishResultConsumer(
        private val isVideo: Boolean,
        private val onPublished: () -> Unit,
        private val activity: BaseActivity,
        private val content: ContentEditing
) : ((NetResult<Content>) -> Unit) {
    override operator fun invoke(result: NetResult<Content>) {
        val id = result.data?.id
        if (isVideo) {
            content.progress = 100
            content.id = id
            // A null current state or a missing hide flag counts as false.
            content.hide = AppShare.publishingContent.value?.hide == true
            AppShare.publishingContent.postValue(content)
        } else {
            onPublished()
            // onPublished has already run even when the result has no content; in that case no
            // event is sent and no screen opens.
            result.data?.let {
                RxBus.defaultBus.post(ContentModifiedEvent(it.id, false))
                activity.startActivity<ContentDetailActivity>(
                    "id" to it.id,
                    "share" to true
                )
            }
        }
    }
}
