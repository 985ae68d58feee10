/*
 * Binds the no-group row; its Boolean data is never read, and its selected state comes from
 * activity.noneSelected.
 */
package cn.talneno.ui.content

import android.view.View
import cn.talneno.R
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal class ChooseGroupNoneInjector(val owner: ChooseGroupAdapterFactory) : SlimInjector<Boolean> {
    override fun onInject(data: Boolean, injector: IViewInjector<IViewInjector<*>>) {
        injector.selected(R.id.item, owner.activity.noneSelected)
                .clicked<View>(R.id.item, View.OnClickListener {
                    // Choosing no group also sets selected to null, the reverse of a group row's
                    // click, before checkPublish runs.
                    owner.activity.noneSelected = true
                    owner.activity.selected = null
                    owner.activity.checkPublish()
                })
    }
}
