/*
 * Serves as the adapter's binder for content header items, but binds nothing: each header's data
 * and views are left untouched.
 */
package cn.talneno.ui.home

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

object ContentHeaderInjector : SlimInjector<HomeGroupFragment.ContentHeader> {
    override fun onInject(data: HomeGroupFragment.ContentHeader, injector: IViewInjector<out IViewInjector<*>>) {
    }
}
