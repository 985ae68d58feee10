/*
 * Binds the group list's footer by handing its keywords view to ChooseGroupFooterLinkAction.
 */
package cn.talneno.ui.content

import cn.talneno.R
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal object ChooseGroupFooterInjector : SlimInjector<String> {
    /**
     * The String data, which may be null, is never read.
     */
    override fun onInject(data: String?, injector: IViewInjector<IViewInjector<*>>) {
        injector.with(R.id.keywords, ChooseGroupFooterLinkAction)
    }
}
