/*
 * Same disposal pattern without the Application: subscriptions added to compositeDisposable are
 * cancelled in onCleared before the superclass cleanup runs.
 */
package cn.talneno.core

import androidx.lifecycle.ViewModel

import io.reactivex.disposables.CompositeDisposable

abstract class CoreViewModel: ViewModel(), DisposableViewModel {
    override val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }
}
