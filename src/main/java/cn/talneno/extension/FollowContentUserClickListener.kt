/*
 * Toggles following a content item's user on click by requesting the opposite of its current
 * follow state.
 */
package cn.talneno.extension

import android.view.View

import cn.talneno.model.Content

internal class FollowContentUserClickListener(private val data: Content): View.OnClickListener {

    override fun onClick(v: View) {
        if (data.user == null) {
            return
        }
        v.followUser(!data.user.isFollowed, data.user.id)
    }
}
