/*
 * Base for Application-aware ViewModels that collect Rx subscriptions in one CompositeDisposable
 * and dispose them all when the ViewModel is cleared.
 */
package cn.talneno.core

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import io.reactivex.disposables.CompositeDisposable

abstract class CoreAppViewModel(application: Application) : AndroidViewModel(application),
    DisposableViewModel {
    override val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }
}
