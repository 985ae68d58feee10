/*
 * Adapts a Kotlin lambda to View.OnClickListener by passing each clicked view straight to it.
 */
package cn.talneno.core.extensions

import android.view.View

internal class FunctionClickListener(
        private val function: (View) -> Unit
) : View.OnClickListener {

    override fun onClick(view: View) {
        function(view)
    }

}
