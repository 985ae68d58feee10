/*
 * Reacts to a report click by closing the share dialog and opening the feedback screen with the
 * resource id and a "user" or "content" type chosen by the resource's class.
 */
package cn.talneno.ui.dialog

import android.view.View
import cn.talneno.core.model.User
import cn.talneno.extension.sessionAction
import cn.talneno.model.Content
import cn.talneno.ui.im.FeedbackActivity
import org.jetbrains.anko.startActivity

/** Opens the feedback screen for the dialog's resource once the session check passes. **/
internal class ReportClick(private val dialog: ShareDialog) : Function1<View, Unit> {

    override fun invoke(it: View) {
        it.sessionAction {
            // The dialog closes before the type check, so a resource that is neither User nor
            // Content just closes it and opens nothing.
            dialog.dismiss()
            val resource = dialog.resource
            if (resource is User) {
                // A null context silently skips the launch.
                dialog.context?.apply {
                    startActivity<FeedbackActivity>(
                            "id" to resource.id,
                            "type" to "user"
                    )
                }
            } else if (resource is Content) {
                dialog.context?.apply {
                    startActivity<FeedbackActivity>(
                            "id" to resource.id,
                            "type" to "content"
                    )
                }
            }
        }
    }
}
