package cn.talneno.core.extensions

import cn.talneno.core.widget.SimpleHUD

import io.reactivex.functions.Action

internal object RxExtensionsWithLoadingClosure1x2 : Action {

    override fun run() {
        SimpleHUD.dismiss()
    }

}
