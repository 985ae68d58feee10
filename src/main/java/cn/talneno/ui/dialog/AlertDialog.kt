/*
 * Shows a non-cancellable alert with a title, a message and two button labels. show stores these
 * in fields, and onViewCreated copies them into the views. Each button dismisses the dialog and
 * then reports its choice through onAction. A button whose label is null or blank has its
 * visibility set from false.
 */
package cn.talneno.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import cn.talneno.R
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.ui.BaseDialogFragment
import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor

open class AlertDialog: BaseDialogFragment() {
    var title: String? = null
    var content: String? = null
    var cancel: String? = null
    var confirm: String? = null
    // Invoked with 0 for cancel and 1 for confirm
    var onAction: ((Int) -> Unit)? = null
    var confirmColor: Int? = null
    override val layoutRes: Int get() = R.layout.dialog_alert

    override fun onStart() {
        super.onStart()
        // With cancelling turned off, every dismissal goes through a button and therefore through
        // onAction.
        dialog!!.apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.titleTV).text = title
        view.findViewById<TextView>(R.id.contentTV).text = content
        // For example, a cancel label of null or only spaces passes false to toVisibility, while
        // "OK" passes true.
        view.findViewById<TextView>(R.id.cancelTV).visibility = (!cancel.isNullOrBlank()).toVisibility()
        view.findViewById<TextView>(R.id.confirmTV).visibility = (!confirm.isNullOrBlank()).toVisibility()
        view.findViewById<TextView>(R.id.cancelTV).text = cancel
        view.findViewById<TextView>(R.id.confirmTV).text = confirm
        view.findViewById<TextView>(R.id.cancelTV).onClick {
            dismiss()
            onAction?.invoke(0)
        }
        view.findViewById<TextView>(R.id.confirmTV).onClick {
            dismiss()
            onAction?.invoke(1)
        }
        // When confirmColor is null, the confirm text keeps the color set in the layout.
        confirmColor?.let {
            view.findViewById<TextView>(R.id.confirmTV).textColor = it
        }
    }

    fun show(manager: FragmentManager?,
             title: String, content: String,
             cancel: String, confirm: String,
             onAction: ((Int) -> Unit)? = null) {
        // The fields are assigned after the base show call. onViewCreated reads them, so they must
        // be set by the time the view is created.
        super.show(manager)
        this.title = title
        this.content = content
        this.cancel = cancel
        this.confirm = confirm
        this.onAction = onAction
    }
}
