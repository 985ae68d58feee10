package cn.talneno.ui.group

import android.view.View

object GroupTopicsActivitySetupClosure8 : (View?) -> Unit {
    override fun invoke(p1: View?) {

    }
}
