/*
 * Error handler that clears the shared publishing state whenever the stream it is attached to
 * fails.
 */
package cn.talneno.ui.content

import cn.talneno.AppShare
import io.reactivex.functions.Consumer

internal object ClearPublishingOnError : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        AppShare.publishingContent.postValue(null)
    }
}
