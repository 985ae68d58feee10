package cn.talneno.core.extensions

import cn.talneno.core.widget.SimpleToast

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

internal object ToastOnErrorTransformer : ObservableTransformer<Any, Any> {

    override fun apply(it: Observable<Any>) = it
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { e -> SimpleToast.show(e.friendlyErrorMessage) }

}
