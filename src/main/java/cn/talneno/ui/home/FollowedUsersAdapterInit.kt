/*
 * Builds the adapter for the followed-users list. Each call creates a SlimAdapter that first
 * registers extra space and then binds each User row. The row shows the user's name, avatar,
 * talent badge and a follow button whose state comes from isFollowed. Tapping the button toggles
 * following, and tapping the row opens that user's page.
 */
package cn.talneno.ui.home

import android.view.View

import cn.talneno.R
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.model.User
import cn.talneno.extension.followUser
import cn.talneno.extension.imageAvatar
import cn.talneno.extension.localIsTalent
import cn.talneno.ui.usercenter.UserCenterActivity

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector

import org.jetbrains.anko.startActivity

/**
 * Being a () -> SlimAdapter, the instance acts as an adapter factory, and each invoke builds a new
 * adapter.
 */
class FollowedUsersAdapterInit(val fragment: HomeFollowedFragment) : () -> SlimAdapter {
    override fun invoke(): SlimAdapter = SlimAdapter.create()
        .registerExtraSpace()
        .register(R.layout.item_home_followed_user, SlimInjector<User> { data, injector ->
            injector.text(R.id.nameTV, data.name)
                .text(R.id.descTV, data.intro)
                .gone(R.id.descTV)
                .imageAvatar(R.id.avatarIV, data)
                .visibility(R.id.talentIV, data.localIsTalent.toVisibility())
                .selected(R.id.followTV, !data.isFollowed)
                .text(R.id.followTV, if (data.isFollowed) "已关注" else "关注")
                .clicked(R.id.followTV, View.OnClickListener {
                    // Asks for the opposite of the bound follow state for this user id; the row
                    // itself is not rebound here.
                    it.followUser(!data.isFollowed, data.id)
                })
                .clicked(R.id.item, View.OnClickListener {
                    // When the fragment has no context, the tap does nothing.
                    fragment.context?.startActivity<UserCenterActivity>("id" to data.id)
                })
        })
}
