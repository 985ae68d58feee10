/*
 * Acts as an RxJava zip function that just signals both requests have emitted, without reading
 * either NetResult.
 */
package cn.talneno.ui.home

import cn.talneno.core.net.result.NetResult

import io.reactivex.functions.BiFunction

// 合并两个请求的结果，始终返回 true
internal object BothDoneZipper: BiFunction<NetResult<Any>, NetResult<Any>, Boolean> {
    override fun apply(t1: NetResult<Any>, t2: NetResult<Any>): Boolean = true
}
