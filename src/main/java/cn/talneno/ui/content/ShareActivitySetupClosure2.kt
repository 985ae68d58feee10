package cn.talneno.ui.content

import android.view.View

import cn.talneno.core.widget.SimpleToast

internal class ShareActivitySetupClosure2(val activity: ShareActivity) : (View) -> Unit {
    override fun invoke(p1: View) {
        activity.saveSnapshot {
            SimpleToast.show("海报已保存到相册")
            activity.finish()
        }

    }
}
