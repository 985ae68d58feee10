/*
 * Rx Action that dismisses the shared SimpleHUD loading dialog when run.
 */
package cn.talneno.ui.content

import cn.talneno.core.widget.SimpleHUD

import io.reactivex.functions.Action

/**
 * 海报保存结束后关闭加载框
 */
internal object DismissHudAction : Action {

    override fun run() {
        SimpleHUD.dismiss()
    }
}
