/*
 * Builds the SlimAdapter for the followed feed and attaches it to the fragment's contentRV.
 * Content rows come from registerContent with hideIfFollow set, and each recommendation row type
 * is then bound to its layout and injector. Each injector is given this factory and reaches the
 * fragment through its fragment property.
 */
package cn.talneno.ui.home

import androidx.recyclerview.widget.LinearLayoutManager

import cn.talneno.R
import cn.talneno.extension.registerContent

import kotlinx.android.synthetic.main.fragment_home_followed.*

import net.idik.lib.slimadapter.SlimAdapter

class FollowedAdapterInit(val fragment: HomeFollowedFragment): () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
            .registerContent(context = fragment.context, hideIfFollow = true)
            .register(R.layout.item_home_followed_content_header, RecommendContentHeaderInjector)
            .register(R.layout.item_home_followed_topics, RecommendTopicsInjector(this))
            .register(R.layout.item_home_followed_users, RecommendUsersInjector(this))
            .register<HomeFollowedFragment.RecommendUsersLargeHeader>(R.layout.item_home_followed_user_large_header, LargeHeaderInjector(this))
            .register(R.layout.item_home_followed_user_large, UserItemInjector(this))
            .attachTo(fragment.contentRV.apply {
                // LinearLayoutManager defaults to a vertical orientation, so the rows stack top to
                // bottom.
                layoutManager = LinearLayoutManager(context)
            })
    }

}
