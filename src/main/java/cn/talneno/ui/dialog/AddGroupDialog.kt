/*
 * Shows a non-cancellable dialog from the dialog_add_group layout. Its only button, doneTV, closes
 * the dialog and reports 0 to an optional callback. show stores that callback, and the click
 * handler reads it when the button is pressed.
 */
package cn.talneno.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import cn.talneno.R
import cn.talneno.core.ui.BaseDialogFragment
import org.jetbrains.anko.onClick

open class AddGroupDialog: BaseDialogFragment() {
    var onAction: ((Int) -> Unit)? = null
    override val layoutRes: Int get() = R.layout.dialog_add_group

    override fun onStart() {
        super.onStart()
        // Back presses and outside touches are ignored, so the done button is the only way to
        // close the dialog.
        dialog!!.apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.doneTV).onClick {
            dismiss()
            onAction?.invoke(0)
        }
    }

    fun show(manager: FragmentManager?, onAction: ((Int) -> Unit)? = null) {
        super.show(manager)
        this.onAction = onAction
    }
}
