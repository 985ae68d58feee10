/*
 * Moves an Observable to the main thread before its error handler runs, so the toast shows the
 * error's friendly message there. The error still passes downstream.
 */
package cn.talneno.core.extensions

import cn.talneno.core.widget.SimpleToast

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

internal object ToastOnErrorTransformer : ObservableTransformer<Any, Any> {

    override fun apply(upstream: Observable<Any>) = upstream
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { e -> SimpleToast.show(e.friendlyErrorMessage) }

}
