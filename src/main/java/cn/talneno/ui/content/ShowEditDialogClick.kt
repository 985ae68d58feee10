/*
 * Click handler that opens an EditDialog and routes the chosen option back to the activity.
 */
package cn.talneno.ui.content

import android.view.View

import cn.talneno.ui.dialog.EditDialog

class ShowEditDialogClick(private val activity: ContentDetailActivity) : (View) -> Unit {

    override fun invoke(view: View) {
        val dialog = EditDialog()
        dialog.show(activity.supportFragmentManager) {
            // Choice 0 deletes; any other value edits.
            if (it == 0) activity.deleteContent() else activity.editContent()
        }
    }
}
