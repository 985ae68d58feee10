/*
 * Handles expand and collapse clicks on an ExpandTextView. Expanding defers to the click callback.
 * Collapsing records the current time, marks the content collapsed and resets the view. A
 * ContentTextClick sharing this time reference ignores clicks within 500 ms of that moment.
 */
package cn.talneno.ui.content

import cn.talneno.model.Content
import cn.talneno.widget.Callback
import cn.talneno.widget.ExpandTextView
import java.util.concurrent.atomic.AtomicReference

class ExpandContentCallback internal constructor(
        private val clickTime: AtomicReference<Long?>,
        private val textView: ExpandTextView,
        private val data: Content,
        private val clickCallback: () -> Unit
) : Callback {
    override fun onLoss() {
    }

    override fun onExpand() {
    }

    override fun onCollapse() {
    }

    override fun onExpandClick() {
        clickCallback()
    }

    override fun onCollapseClick() {
        clickTime.set(System.currentTimeMillis())
        data.localExpanded = false
        textView.setChanged(false)
    }
}
