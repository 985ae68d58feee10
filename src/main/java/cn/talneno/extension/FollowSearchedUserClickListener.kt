/*
 * Toggles following a searched user on click by requesting the opposite of isFollowed.
 */
package cn.talneno.extension

import android.view.View

import cn.talneno.core.model.User

internal class FollowSearchedUserClickListener(private val user: User): View.OnClickListener {

    override fun onClick(v: View) {
        v.followUser(!user.isFollowed, user.id)
    }
}
