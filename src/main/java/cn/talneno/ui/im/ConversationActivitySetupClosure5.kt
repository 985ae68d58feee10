package cn.talneno.ui.im

import android.view.View

// Click handler that deliberately does nothing.
internal object ConversationActivitySetupClosure5 : (View) -> Unit {
    override fun invoke(view: View) {}
}
