/*
 * Toggles following a nullable user on click, ignoring the click when either the user or the view
 * is null.
 */
package cn.talneno.extension

import android.view.View

import cn.talneno.core.model.User

internal class FollowVisitorClickListener(private val user: User?): View.OnClickListener {

    override fun onClick(v: View?) {
        if (user == null || v == null) {
            return
        }
        v.followUser(!user.isFollowed, user.id)
    }
}
