/*
 * Supplies the SlimAdapter injector for the recommended content header row, whose onInject binds
 * no data to its views.
 */
package cn.talneno.ui.home

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal object RecommendContentHeaderInjector : SlimInjector<HomeFollowedFragment.RecommendContentHeader> {

    override fun onInject(data: HomeFollowedFragment.RecommendContentHeader?, injector: IViewInjector<out IViewInjector<*>>?) {
        // Nothing to bind for this header
    }

}
