/*
 * Supplies the SlimAdapter injector for the ChooseUserHeader row; it binds no data, so the row
 * shows its inflated layout unchanged.
 */
package cn.talneno.ui.usercenter

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal object ChooseUserHeaderInjector : SlimInjector<SearchDataFragment.ChooseUserHeader> {
    override fun onInject(
        data: SearchDataFragment.ChooseUserHeader,
        injector: IViewInjector<out IViewInjector<*>>
    ) {
        // Nothing is bound for this header.
    }
}
