/*
 * Binds the recommended-users row by placing the fragment's usersAdapter into the row's
 * RecyclerView as a horizontal list. The users are wrapped between two spacers built from
 * 11.asDp(). The more link is made invisible and given a no-op click handler.
 */
package cn.talneno.ui.home

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.wrapper.ExtraSpace

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

class RecommendUsersInjector(private val factory: FollowedAdapterInit): SlimInjector<HomeFollowedFragment.RecommendUsers> {

    override fun onInject(data: HomeFollowedFragment.RecommendUsers, injector: IViewInjector<*>) {
        injector.with<RecyclerView>(R.id.contentRV) { recycler ->
            if (recycler.adapter == null) {
                // On the first bind, the horizontal layout must be set and the adapter attached
                // before any data is loaded into it.
                factory.fragment.usersAdapter.apply {
                    recycler.layoutManager = LinearLayoutManager(recycler.context, LinearLayoutManager.HORIZONTAL, false)
                    attachTo(recycler)
                    updateData(mutableListOf<Any>(ExtraSpace(11.asDp(), isHorizontal = true)).apply {
                        addAll(data.data)
                        add(ExtraSpace(11.asDp(), isHorizontal = true))
                    })
                }
            } else {
                // When the adapter is already attached, only the data is replaced with the same
                // spacer-wrapped list; for example, two users give four items.
                factory.fragment.usersAdapter.updateData(mutableListOf<Any>(ExtraSpace(11.asDp(), isHorizontal = true)).apply {
                    addAll(data.data)
                    add(ExtraSpace(11.asDp(), isHorizontal = true))
                })
            }
        }
            .invisible(R.id.moreTV)
            .clicked(R.id.moreTV, NoOpClickListener)
    }
}
