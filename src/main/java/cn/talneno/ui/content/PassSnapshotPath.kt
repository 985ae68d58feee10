/*
 * Hands the saved poster's path to the callback held by SaveSnapshotOnPermission, if one is set.
 */
package cn.talneno.ui.content

/**
 * 海报已保存，把图片路径交给回调
 */
internal class PassSnapshotPath(val saveSnapshot: SaveSnapshotOnPermission) : (String) -> Unit {

    override fun invoke(path: String) {
        saveSnapshot.callback?.invoke(path)
    }
}
