/*
 * Posts a user FollowEvent with the given follow flag and id when a network result arrives; the
 * result itself is ignored.
 */
package cn.talneno.extension

import cn.talneno.bus.FollowEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.net.result.NetResult

internal class PostFollowEventCallback(private val follow: Boolean, private val id: String) : (NetResult<Any>) -> Unit {
    override fun invoke(result: NetResult<Any>) {
        RxBus.defaultBus.post(FollowEvent(follow, id, "user"))
    }

}
