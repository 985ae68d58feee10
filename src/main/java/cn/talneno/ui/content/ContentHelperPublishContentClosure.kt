package cn.talneno.ui.content

import cn.talneno.AppShare
import io.reactivex.functions.Consumer

internal object ContentHelperPublishContentClosure : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        AppShare.publishingContent.postValue(null)
    }
}
