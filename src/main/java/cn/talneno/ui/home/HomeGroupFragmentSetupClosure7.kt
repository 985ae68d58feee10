package cn.talneno.ui.home

import android.view.View

internal object HomeGroupFragmentSetupClosure7 : (View?) -> Unit {
    override fun invoke(view: View?) {
        // no-op
    }
}
