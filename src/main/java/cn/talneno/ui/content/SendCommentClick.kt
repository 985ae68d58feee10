/*
 * Click handler that calls the activity's sendComment inside sessionAction on the clicked view.
 */
package cn.talneno.ui.content

import android.view.View

import cn.talneno.extension.sessionAction

class SendCommentClick(private val activity: ContentDetailActivity) : (View?) -> Unit {

    override fun invoke(view: View?) {
        // A null view does nothing.
        view?.let {
            it.sessionAction {
                activity.sendComment()
            }
        }

    }
}
