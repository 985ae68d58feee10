/*
 * Click handler asking followUser to flip the given user's followed state.
 */
package cn.talneno.ui.content

import android.view.View
import cn.talneno.core.model.User
import cn.talneno.extension.followUser

class ToggleFollowClick(private val user: User?) : (View?) -> Unit {
    override fun invoke(v: View?) {
        // A null user counts as not followed, so a follow is requested, with an empty-string id
        // fallback.
        v?.followUser(!(user?.isFollowed ?: false), user?.id ?: "")
    }
}
