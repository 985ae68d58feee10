package cn.talneno.ui.group

import cn.talneno.core.net.result.NetResult

import io.reactivex.functions.BiFunction

object GroupTopicsActivitySaveGroupsClosure : BiFunction<NetResult<Any>, NetResult<Any>, Boolean> {
    override fun apply(t1: NetResult<Any>, t2: NetResult<Any>): Boolean {
        return true
    }
}
