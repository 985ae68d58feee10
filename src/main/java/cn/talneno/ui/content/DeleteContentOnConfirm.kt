/*
 * Callback for a yes/no confirmation that deletes the activity's content through Net, with
 * lifecycle binding, a loading indicator and error toasts. On success it posts a
 * ContentModifiedEvent on the default RxBus for that content id, with the flag set to true.
 */
package cn.talneno.ui.content

import cn.talneno.bus.ContentModifiedEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.withLoading
import cn.talneno.net.Net
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

class DeleteContentOnConfirm(private val activity: ContentDetailActivity) : (Boolean) -> Unit {
    override fun invoke(confirm: Boolean) {
        if (!confirm) return
        Net.deleteContent(activity.id)
                .bindToLifecycle(activity)
                .withLoading(activity)
                .toastOnError()
                .subscribeNext {
                    RxBus.defaultBus.post(ContentModifiedEvent(activity.id, true))
                }
    }
}
