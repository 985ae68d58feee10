package cn.talneno.ui.im

import android.view.View

// Click handler that deliberately does nothing.
internal object NoOpClick : (View) -> Unit {
    /**
     * Keeps no state, so one shared instance serves every view.
     */
    override fun invoke(view: View) {}
}
