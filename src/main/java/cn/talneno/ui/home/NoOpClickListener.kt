/*
 * Singleton click listener that accepts clicks and deliberately does nothing with them.
 */
package cn.talneno.ui.home

import android.view.View

internal object NoOpClickListener: View.OnClickListener {

    /**
     * Body stays empty, so the view is never touched.
     */
    override fun onClick(v: View?) {}
}
