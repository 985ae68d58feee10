/*
 * Click handler that deliberately does nothing, for slots requiring a listener.
 */
package cn.talneno.ui.content

import android.view.View

object NoReloadClick : (View) -> Unit {
    override fun invoke(it: View) {

    }
}
