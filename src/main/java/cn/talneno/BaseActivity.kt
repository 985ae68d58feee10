/*
 * Moves the shared upload banner into each activity while it is resumed, and removes it on pause.
 */
package cn.talneno

import cn.talneno.core.ui.BaseActivity as CoreBaseActivity

open class BaseActivity : CoreBaseActivity() {

    override fun onResume() {
        super.onResume()
        PublishFloatView.attach(this)
    }

    override fun onPause() {
        super.onPause()
        PublishFloatView.detach(this)
    }

}
