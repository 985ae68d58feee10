package cn.talneno.ui.content

/**
 * 海报已保存，把图片路径交给回调
 */
internal class ShareActivitySaveSnapshotClosure1x3(val outer: ShareActivitySaveSnapshotClosure) : (String) -> Unit {

    override fun invoke(path: String) {
        outer.callback?.invoke(path)
    }
}
