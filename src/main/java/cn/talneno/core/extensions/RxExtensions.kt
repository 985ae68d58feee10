/*
 * Extensions that wrap RxJava Observables with Android UI work: thread switching, loading and
 * error views, a HUD, error toasts, event-bus and text-change subscriptions tied to a lifecycle,
 * and Dexter permission requests. `with` and `withLoading` add side effects when a stream is
 * subscribed and when it terminates. The event and text helpers end in `subscribeNext`, so their
 * errors go to PrintStackTraceOnError. Bus subscriptions come from
 * `RxBus.defaultBus.toAutoLifecycleObservable`, given the owner and, in most helpers, the
 * lifecycle event that ends them.
 */
package cn.talneno.core.extensions

import android.app.Activity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText

import androidx.fragment.app.FragmentActivity

import cn.talneno.core.Core
import cn.talneno.core.DisposableViewModel
import cn.talneno.core.R
import cn.talneno.core.bus.RxBus
import cn.talneno.core.ui.RxActivity
import cn.talneno.core.widget.SimpleHUD

import com.gturedi.views.StatefulLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.components.support.RxDialogFragment
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

fun <T> Observable<T>.with(
    statefulLayout: StatefulLayout? = null,
    refreshLayout: SmartRefreshLayout? = null,
    enableStatefulLayout: Boolean = true,
    reloadCallback: (v: View) -> Unit
): Observable<T> {
    return compose {
        // The compose lambda runs when `with` is called, not at subscription, so these animations
        // and `enableState` are fixed at that moment. A refresh that starts later does not change
        // the choice.
        statefulLayout?.setInAnimation(AnimationUtils.loadAnimation(Core.instance, R.anim.empty))
        statefulLayout?.setOutAnimation(AnimationUtils.loadAnimation(Core.instance, R.anim.empty))
        // The stateful layout stays untouched while the refresh layout shows its own indicator
        val enableState = enableStatefulLayout && statefulLayout != null && refreshLayout?.isRefreshing != true && refreshLayout?.isLoading != true
        // This runs upstream of `subscribeOn(mainThread)`, so the loading view is shown on the
        // main thread.
        it.doOnSubscribe {
            if (enableState) statefulLayout?.showLoading(Core.instance.getString(R.string.loading))
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { if (enableState) statefulLayout?.showError(it.message, reloadCallback) }
            .doOnTerminate {
                // `doOnTerminate` runs on completion or error but not on disposal. In those cases
                // the refresh or load-more indicator is not finished here.
                refreshLayout?.let {r ->
                    if (r.isRefreshing) r.finishRefresh(0)
                    if (r.isLoading) r.finishLoadMore(0)
                }
                statefulLayout?.let {
                    // After `showError` from the earlier `doOnError`, this step only switches to
                    // content while the progress view is visible. One example is a stream that
                    // completes without emitting anything.
                    val v = it.findViewById<View?>(R.id.stProgress)
                    if (v.isVisible()) it.showContent()
                }
            }
            .doAfterNext { if (enableState) statefulLayout?.showContent() }
    }
}

fun <T> Observable<T>.withLoading(
    activity: FragmentActivity,
    enable: Boolean = true,
    message: String = resString(R.string.loading)
): Observable<T> {
    return compose {
        it.doOnSubscribe {
            // `DismissHudAction` runs at termination even when `enable` is false.
            if (enable) SimpleHUD.show(activity)
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate(DismissHudAction)
    }
}

fun <T> Observable<T>.toastOnError(): Observable<T> {
    // One shared transformer is cast to this element type. Because of erasure, the cast is
    // unchecked at runtime.
    return compose(ToastOnErrorTransformer as ObservableTransformer<T, T>)
}

fun <T> Observable<T>.subscribeNext(onNext: (T) -> Unit): Disposable {
    // Passing an error consumer stops RxJava from raising OnErrorNotImplementedException when the
    // stream fails.
    return subscribe(onNext, PrintStackTraceOnError)
}

fun <T> Observable<T>.subscribeOnUi(): Observable<T> {
    // The `subscribeOn*` helpers choose where subscription and upstream work run. `ui`, `io` and
    // `computation` instead move delivery downstream.
    return subscribeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.subscribeOnIo(): Observable<T> {
    return subscribeOn(Schedulers.io())
}

fun <T> Observable<T>.subscribeOnComputation(): Observable<T> {
    return subscribeOn(Schedulers.computation())
}

fun <T> Observable<T>.ui(): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.io(): Observable<T> {
    return observeOn(Schedulers.io())
}

fun <T> Observable<T>.computation(): Observable<T> {
    return observeOn(Schedulers.computation())
}

fun <T> Observable<out T>.asNet(): Observable<T> {
    // Upstream work runs on the io scheduler and results arrive on the main thread. Accepting
    // `Observable<out T>` lets a subtype stream be typed as `T`.
    return compose {
        it.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

fun <T> Observable<T>.bind(disposableViewModel: DisposableViewModel): Observable<T> {
    return doOnSubscribe {
        // The disposable is added at subscribe time, so clearing the view model's composite
        // disposes the stream.
        disposableViewModel.compositeDisposable.add(it)
    }
}

fun <T> RxActivity.onRXEvent(eventClass: Class<T>, callback: (T) -> Unit) {
    // This variant skips `ui()` and posts each event with `runOnUiThread` instead.
    RxBus.defaultBus.toAutoLifecycleObservable(this, eventClass, ActivityEvent.DESTROY)
        .subscribeNext {
            this.runOnUiThread { callback(it) }
        }
}

fun <T> RxFragment.onRXEvent(eventClass: Class<T>, callback: (T) -> Unit) {
    // Fragments end at DESTROY_VIEW. After detachment `activity` is null, so the event is dropped.
    RxBus.defaultBus.toAutoLifecycleObservable(this, eventClass, FragmentEvent.DESTROY_VIEW)
        .ui()
        .subscribeNext {
            // The stream is already on the main thread here, so `runOnUiThread` runs the callback
            // at once, and this catch also covers exceptions thrown by the callback.
            try {
                this.activity?.runOnUiThread { callback(it) }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
}

fun <T> RxDialogFragment.onRXEvent(eventClass: Class<T>, callback: (T) -> Unit) {
    RxBus.defaultBus.toAutoLifecycleObservable(this, eventClass, FragmentEvent.DESTROY_VIEW)
        .ui()
        .subscribeNext {
            try {
                this.activity?.runOnUiThread { callback(it) }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
}

/**
 * The reified form turns `onRXEvent<Foo> { }` into `onRXEvent(Foo::class.java) { }`.
 */
inline fun <reified T> RxActivity.onRXEvent(noinline callback: (T) -> Unit) = onRXEvent(T::class.java, callback)

inline fun <reified T> RxFragment.onRXEvent(noinline callback: (T) -> Unit) = onRXEvent(T::class.java, callback)

fun <T> onRXEvent(owner: LifecycleProvider<*>, eventClass: Class<T>, callback: (T) -> Unit) {
    // No end event is passed, so the default of `toAutoLifecycleObservable` applies.
    RxBus.defaultBus.toAutoLifecycleObservable(owner, eventClass).ui().subscribeNext(callback)
}

fun RxFragment.onRXTextChanged(edit: EditText, callback: (str: String) -> Unit) {
    // RxBinding's after-text-change stream sends the current text on subscribe, so the callback
    // fires once right away. `bindToLifecycle` ends it at the event matching the owner's current
    // state.
    RxTextView.afterTextChangeEvents(edit)
        .bindToLifecycle(this)
        .subscribeNext {
            callback("${it.editable()}")
        }
}

fun RxDialogFragment.onRXTextChanged(edit: EditText, callback: (str: String) -> Unit) {
    RxTextView.afterTextChangeEvents(edit)
        .bindToLifecycle(this)
        .subscribeNext {
            callback("${it.editable()}")
        }
}

fun RxActivity.onRXTextChanged(edit: EditText, callback: (str: String) -> Unit) {
    RxTextView.afterTextChangeEvents(edit)
        .bindToLifecycle(this)
        .subscribeNext {
            callback("${it.editable()}")
        }
}

fun Activity?.requestPermissionsWithCallback(
    permissions: Collection<String>,
    withPrompt: Boolean = true,
    root: View? = null,
    callback: (isSuccess: Boolean) -> Unit
) {
    // A null activity returns without calling `callback`.
    if (this == null) return
    val list = arrayListOf<MultiplePermissionsListener>()
    list += object :
        MultiplePermissionsListener {
        override fun onPermissionRationaleShouldBeShown(
            permissions: MutableList<PermissionRequest>?,
            token: PermissionToken?
        ) {
            // Continuing straight away shows the system dialog with no custom rationale.
            token?.continuePermissionRequest()
        }

        override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
            report!!
            // `callback(true)` only when every requested permission is granted. One denial gives
            // false.
            if (report.areAllPermissionsGranted()) callback(true)
            else callback(false)
        }
    }
    if (withPrompt) {
        // The denial snackbar is anchored to `root`, or the window's decor view, and offers a
        // button to open settings.
        list += SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
            .with(root ?: this.window.decorView, R.string.permission_deny)
            .withOpenSettingsButton(R.string.setting)
            .build()
    }
    // The composite forwards each report to both listeners. A Dexter error also reports false.
    Dexter.withActivity(this)
        .withPermissions(permissions)
        .withListener(CompositeMultiplePermissionsListener(list))
        .withErrorListener { callback(false) }
        .check()
}
