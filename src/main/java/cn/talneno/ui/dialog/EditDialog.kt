/*
 * Offers delete, edit and cancel options. Delete and edit dismiss the dialog and then call action
 * with 0 or 1. Cancel only dismisses and never calls action. show stores the callback in a
 * lateinit field, which is read when a button is clicked.
 */
package cn.talneno.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import cn.talneno.R
import cn.talneno.core.ui.BaseBottomDialogFragment
import org.jetbrains.anko.onClick

class EditDialog: BaseBottomDialogFragment() {
    // Invoked with 0 for delete and 1 for edit
    lateinit var action: (Int) -> Unit
    override val layoutRes: Int get() = R.layout.dialog_edit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    /**
     * This relies on view being non-null, which holds because setup is only called from
     * onViewCreated.
     */
    private fun setup() {
        view!!.findViewById<TextView>(R.id.deleteTV).onClick {
            dismiss()
            action(0)
        }
        view!!.findViewById<TextView>(R.id.editTV).onClick {
            dismiss()
            action(1)
        }
        view!!.findViewById<TextView>(R.id.cancelTV).onClick {
            dismiss()
        }
    }

    fun show(manager: FragmentManager, action: (Int) -> Unit) {
        super.show(manager)
        this.action = action
    }
}
