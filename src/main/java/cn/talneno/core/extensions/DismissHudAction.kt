/*
 * Rx action that dismisses the shared SimpleHUD whenever it runs.
 */
package cn.talneno.core.extensions

import cn.talneno.core.widget.SimpleHUD

import io.reactivex.functions.Action

internal object DismissHudAction : Action {

    override fun run() {
        SimpleHUD.dismiss()
    }

}
