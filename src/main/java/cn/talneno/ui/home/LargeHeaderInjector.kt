/*
 * Binds the header above the recommended users. It shows a follow-all button, a reload link that
 * starts the fragment's pull-to-refresh, and the follow-all action. That action sends the ids of
 * every User currently in the adapter in one batch request, bound to the fragment's lifecycle, and
 * reloads the fragment's data when it succeeds.
 */
package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.model.User
import cn.talneno.extension.sessionAction
import cn.talneno.net.Net

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.fragment_home_followed.*

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

class LargeHeaderInjector(private val factory: FollowedAdapterInit): SlimInjector<HomeFollowedFragment.RecommendUsersLargeHeader> {

    override fun onInject(data: HomeFollowedFragment.RecommendUsersLargeHeader, injector: IViewInjector<*>) {
        // all() on an empty list returns true, so isAllFollowed is true when the feed holds no
        // User rows.
        val isAllFollowed = factory.fragment.adapter.data.filterIsInstance<User>().all {
            it.isFollowed
        }
        injector.visibility(R.id.followTV, isAllFollowed.toVisibilityReverse())
            .clicked(R.id.reloadTV) {
                factory.fragment.refreshL.autoRefresh()
            }
            .clicked(R.id.followTV) {
                it.sessionAction {
                    Net.followBatch(factory.fragment.adapter.data.filterIsInstance<User>().map { it.id })
                        .bindToLifecycle(factory.fragment)
                        .toastOnError()
                        .subscribeNext {
                            // Rows are not updated in place; the follow states shown change only
                            // after loadData fetches the data again.
                            factory.fragment.loadData()
                        }
                }
            }
    }
}
