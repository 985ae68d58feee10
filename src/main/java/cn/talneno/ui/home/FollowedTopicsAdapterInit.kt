/*
 * Builds an adapter for topic cells that also registers spacer items; it is returned without being
 * attached, so the caller must attach it to a RecyclerView.
 */
package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.core.extensions.registerExtraSpace

import net.idik.lib.slimadapter.SlimAdapter

class FollowedTopicsAdapterInit(val fragment: HomeFollowedFragment): () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
            .registerExtraSpace()
            .register(R.layout.item_home_followed_topic, TopicItemInjector(this))
    }

}
