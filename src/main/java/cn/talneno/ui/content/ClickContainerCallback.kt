/*
 * Callback that runs the given container's click listener through callOnClick when invoked.
 */
package cn.talneno.ui.content

import android.view.ViewGroup

internal class ClickContainerCallback(
        private val container: ViewGroup
) : (() -> Unit) {
    override operator fun invoke() {
        container.callOnClick()
    }
}
