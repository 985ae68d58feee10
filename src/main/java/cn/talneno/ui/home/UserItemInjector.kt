/*
 * Binds one recommended user card: a circular avatar, the name, a line with the follower count and
 * intro, up to three rounded previews of the user's hot contents, and a follow icon. The icon's
 * selected state reflects isFollowed, and tapping it requests the opposite state. Tapping the card
 * opens the user center for that user's id.
 */
package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.core.extensions.imageCircle
import cn.talneno.core.extensions.imageRadius
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.model.User
import cn.talneno.extension.followUser
import cn.talneno.extension.localHotContents
import cn.talneno.ui.usercenter.UserCenterActivity

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.startActivity

class UserItemInjector(private val factory: FollowedAdapterInit): SlimInjector<User> {

    override fun onInject(data: User, injector: IViewInjector<*>) {
        // With the intro "Hi" and 12 followers, the description line reads "12粉丝 | Hi"; a null or
        // blank intro drops the separator.
        val summary = if (data.intro.isNullOrBlank()) "" else " | ${data.intro}"
        // Missing covers become empty strings so that positions stay aligned with the contents;
        // only the first three are shown, and each preview view is visible only if the list
        // reaches its index.
        val uris = data.localHotContents.map { it.localNotificationCover ?: "" }

        injector.imageCircle(R.id.userAvatarIV, data.avatar ?: "", R.drawable.holder_round)
            .text(R.id.userNameTV, data.name)
            .text(R.id.userDescTV, "${data.followerCount}粉丝$summary")
            .imageRadius(R.id.image0IV, uris.getOrNull(0) ?: "", 4, R.drawable.holder_4)
            .imageRadius(R.id.image1IV, uris.getOrNull(1) ?: "", 4, R.drawable.holder_4)
            .imageRadius(R.id.image2IV, uris.getOrNull(2) ?: "", 4, R.drawable.holder_4)
            .visibility(R.id.image0IV, (uris.size > 0).toVisibility())
            .visibility(R.id.image1IV, (uris.size > 1).toVisibility())
            .visibility(R.id.image2IV, (uris.size > 2).toVisibility())
            .selected(R.id.userFollowIV, data.isFollowed)
            .clicked(R.id.userFollowIV) {
                // The negated flag is passed, so the same icon follows an unfollowed user and
                // unfollows a followed one.
                it.followUser(!data.isFollowed, data.id)
            }
            .clicked(R.id.item) {
                // If the fragment's context is null, the launch is skipped; otherwise the user id
                // is passed as the "id" extra.
                factory.fragment.context?.startActivity<UserCenterActivity>("id" to data.id)
            }
    }
}
