package cn.talneno.net

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal object NetSearchClosure : ObservableOnSubscribe<Boolean> {
    override fun subscribe(it: ObservableEmitter<Boolean>) = it.onNext(true)
}
