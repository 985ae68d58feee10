/*
 * Passes a non-null clicked view to sessionAction, whose block calls the fragment's
 * commitRecommend; a null view does nothing.
 */
package cn.talneno.ui.home

import android.view.View
import cn.talneno.extension.sessionAction

class CommitRecommendClick(private val fragment: HomeGroupFragment) : (View?) -> Unit {
    override fun invoke(it: View?) {
        it?.sessionAction {
            fragment.commitRecommend()
        }
    }
}
