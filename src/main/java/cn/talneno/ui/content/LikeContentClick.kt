/*
 * Click handler that likes or unlikes the content shown by the activity, passing the opposite of
 * its current isLiked flag with its id.
 */
package cn.talneno.ui.content

import android.view.View

import cn.talneno.extension.likeContent
import cn.talneno.extension.sessionAction

class LikeContentClick(private val activity: ContentDetailActivity) : (View?) -> Unit {

    override fun invoke(view: View?) {
        // A null view does nothing.
        view?.let {
            it.sessionAction {
                // like button
                view.likeContent(!activity.content.isLiked, activity.content.id)
            }
        }

    }
}
