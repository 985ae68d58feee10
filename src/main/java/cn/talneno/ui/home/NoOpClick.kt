/*
 * Click handler that does nothing, for places needing a (View?) -> Unit value.
 */
package cn.talneno.ui.home

import android.view.View

internal object NoOpClick : (View?) -> Unit {
    override fun invoke(view: View?) {
        // no-op
    }
}
