/*
 * Handles a permission result: when granted, it finds or renders the content's snapshot image and
 * hands its path to the optional callback.
 */
package cn.talneno.ui.content

import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.store.getSession
import cn.talneno.core.widget.SimpleHUD

import io.reactivex.Observable

import java.io.File

internal class SaveSnapshotOnPermission(val activity: ShareActivity, val callback: ((path: String) -> Unit)?) : ((Boolean) -> Unit) {

    override fun invoke(it: Boolean) {
        // A denied permission does nothing, so the callback is not invoked.
        if (it) {
            // The path combines the session's image directory with the content id, so each content
            // maps to one file.
            val path = getSession(activity)!!.io.globleImageDir + File.separator + activity.content!!.id + "_snapshot" + ".jpg"
            // An existing file is reused, skipping the redraw and the HUD.
            if (File(path).exists()) {
                callback?.invoke(path)
            } else {
                SimpleHUD.show(activity)
                Observable.create(DrawSnapshotToFile(this, path))
                        .asNet()
                        .doAfterTerminate(DismissHudAction)
                        .subscribeNext(PassSnapshotPath(this))
            }
        }
    }
}
