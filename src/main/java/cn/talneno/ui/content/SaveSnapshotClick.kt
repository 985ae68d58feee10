/*
 * Click handler that saves the snapshot, shows a confirmation toast, then finishes the activity.
 */
package cn.talneno.ui.content

import android.view.View

import cn.talneno.core.widget.SimpleToast

internal class SaveSnapshotClick(val activity: ShareActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.saveSnapshot {
            SimpleToast.show("海报已保存到相册")
            activity.finish()
        }

    }
}
