/*
 * In-app event bus built on one serialized PublishSubject. post pushes any object, and subscribers
 * receive only the events of their class posted after they subscribe. The lifecycle variants end
 * the stream at the provider's matching lifecycle event or at a given event.
 */
package cn.talneno.core.bus

import com.trello.rxlifecycle3.LifecycleProvider

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * 描述: 应用内事件总线
 */
class RxBus {
    /**
     * toSerialized lets post be called from several threads without overlapping onNext calls.
     */
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = subject.onNext(event)

    fun <T> toObservable(eventClass: Class<T>): Observable<T> = subject.ofType(eventClass)

    fun <T> toAutoLifecycleObservable(provider: LifecycleProvider<*>, eventClass: Class<T>): Observable<T> =
        toObservable(eventClass).compose(provider.bindToLifecycle<T>())

    fun <T, E> toAutoLifecycleObservable(provider: LifecycleProvider<E>, eventClass: Class<T>, event: E): Observable<T> =
        toObservable(eventClass).compose(provider.bindUntilEvent<T>(event))

    companion object {
        val defaultBus = RxBus()
    }
}
