/*
 * Binds a VisitorHeader row: emptyTV is shown or hidden through toVisibility of showEmpty, tipTV
 * shows content, and countTV shows count converted to a string.
 */
package cn.talneno.ui.usercenter

import cn.talneno.R
import cn.talneno.core.extensions.toVisibility
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal object VisitorHeaderInjector : SlimInjector<SearchDataFragment.VisitorHeader> {
    override fun onInject(
        data: SearchDataFragment.VisitorHeader,
        injector: IViewInjector<out IViewInjector<*>>
    ) {
        injector.visibility(R.id.emptyTV, data.showEmpty.toVisibility())
            .text(R.id.tipTV, data.content)
            .text(R.id.countTV, data.count.toString())
    }
}
