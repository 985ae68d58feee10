/*
 * Observable source that emits one true per subscription without calling onComplete.
 */
package cn.talneno.net

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal object SearchStartOnSubscribe : ObservableOnSubscribe<Boolean> {
    override fun subscribe(emitter: ObservableEmitter<Boolean>) = emitter.onNext(true)
}
