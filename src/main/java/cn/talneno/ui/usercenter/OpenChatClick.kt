/*
 * Click handler that opens a ConversationActivity with the fragment's id as the uid extra, run
 * through sessionAction on the clicked view.
 */
package cn.talneno.ui.usercenter

import android.view.View
import cn.talneno.extension.sessionAction
import cn.talneno.ui.im.ConversationActivity
import org.jetbrains.anko.startActivity

internal class OpenChatClick(private val fragment: UserCenterFragment) : (View?) -> Unit {

    override fun invoke(view: View?) {
        view?.sessionAction { fragment.context?.startActivity<ConversationActivity>("uid" to fragment.id) }
    }
}
