/*
 * Contract for ViewModels that expose a CompositeDisposable for their Rx subscriptions.
 */
package cn.talneno.core

import io.reactivex.disposables.CompositeDisposable

interface DisposableViewModel {
    val compositeDisposable: CompositeDisposable
}
