/*
 * Conversation list layout manager whose smooth scrolls always reuse one SmootherScroller, built
 * with this manager and the activity, instead of creating a scroller per call.
 */
package cn.talneno.ui.im

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ConversationLayoutManager(activity: ConversationActivity, context: Context?) : SmootherLayoutManager(context) {

    override val MILLISECONDS_PER_INCH = 20f

    private val linearSmoothScroller = SmootherScroller(this, activity)

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        // The target must be set before starting, because the started scroller reads it.
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }

}
