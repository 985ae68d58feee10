/*
 * Click handler that saves the snapshot, then shares that file through ShareDialog.shareToThird
 * with code 301 and a callback finishing the activity.
 */
package cn.talneno.ui.content

import android.view.View

import cn.talneno.ui.dialog.ShareDialog

import java.io.File

internal class ShareSnapshotToQzoneClick(val activity: ShareActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.saveSnapshot { ShareDialog.shareToThird(301, File(it), activity) { activity.finish() } }
    }
}
