/*
 * Click handler for content text. It runs the callback unless the collapse time stored in the
 * shared reference is within the last 500 ms. A null time counts as 0, so the callback runs.
 */
package cn.talneno.ui.content

import android.view.View
import java.util.concurrent.atomic.AtomicReference

internal class ContentTextClick(
        private val clickTime: AtomicReference<Long?>,
        private val clickCallback: () -> Unit
) : ((View?) -> Unit) {
    override operator fun invoke(clickedView: View?) {
        // Ignore the click that directly follows a collapse
        if (System.currentTimeMillis() - (clickTime.get() ?: 0L) > 500) {
            clickCallback()
        }
    }
}
