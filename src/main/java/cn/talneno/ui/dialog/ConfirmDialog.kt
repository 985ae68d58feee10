/*
 * Shows a confirm prompt built on BaseBottomDialogFragment, with a message and two labelled
 * buttons. show stores the text and the onSelect callback in lateinit fields, and onViewCreated
 * copies the text into the layout. Each button calls onSelect, with true for confirm or false for
 * cancel, and then dismisses the dialog.
 */
package cn.talneno.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import cn.talneno.R
import cn.talneno.core.ui.BaseBottomDialogFragment
import org.jetbrains.anko.onClick

class ConfirmDialog: BaseBottomDialogFragment() {
    lateinit var content: String
    lateinit var confirm: String
    lateinit var cancel: String
    /**
     * This must be assigned before either button is clicked, because reading an unassigned
     * lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var onSelect: (ok: Boolean) -> Unit
    lateinit var confirmColor: String
    lateinit var cancelColor: String
    override val layoutRes: Int get() = R.layout.dialog_confirm

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.contentTV).text = content
        view.findViewById<TextView>(R.id.confirmTV).text = confirm
        view.findViewById<TextView>(R.id.cancelTV).text = cancel

        // Unlike the other dialogs here, the callback runs before dismiss, so the dialog is still
        // showing while onSelect executes.
        view.findViewById<TextView>(R.id.cancelTV).onClick {
            onSelect(false)
            dismiss()
        }

        view.findViewById<TextView>(R.id.confirmTV).onClick {
            onSelect(true)
            dismiss()
        }
    }

    fun show(
        manager: FragmentManager,
        content: String,
        confirm: String = "确认",
        cancel: String = "取消",
        onSelect: (ok: Boolean) -> Unit
    ) {
        super.show(manager)
        this.content = content
        this.confirm = confirm
        this.cancel = cancel
        this.onSelect = onSelect
    }
}
