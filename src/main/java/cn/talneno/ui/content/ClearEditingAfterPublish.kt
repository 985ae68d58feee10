/*
 * Runs the callback, then posts null to clear the shared editing content.
 */
package cn.talneno.ui.content

import cn.talneno.AppShare

internal class ClearEditingAfterPublish(private val callback: ()->Unit): () -> Unit {

    override fun invoke() {
        // 回调发布结果
        callback()
        // 清空编辑中的内容
        AppShare.editingContent.postValue(null)
    }
}
