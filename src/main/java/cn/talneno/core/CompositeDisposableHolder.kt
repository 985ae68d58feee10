/*
 * Lets any implementer expose a CompositeDisposable for grouping Rx subscriptions.
 */
package cn.talneno.core

import io.reactivex.disposables.CompositeDisposable

interface CompositeDisposableHolder {
    val compositeDisposable: CompositeDisposable
}
