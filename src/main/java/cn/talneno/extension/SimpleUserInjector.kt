/*
 * Binds a SimpleUser row, showing the avatar and name taken from its wrapped data user.
 */
package cn.talneno.extension

import cn.talneno.R
import cn.talneno.bus.ChooseUserEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.model.SimpleUser

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal object SimpleUserInjector: SlimInjector<SimpleUser> {

    override fun onInject(data: SimpleUser, injector: IViewInjector<*>) {
        injector.imageAvatar(R.id.imageAvatar, data.data)
            .text(R.id.nameTV, data.data.name)
            .clicked(R.id.item) {
                RxBus.defaultBus.post(ChooseUserEvent(data.data))
            }
    }
}
