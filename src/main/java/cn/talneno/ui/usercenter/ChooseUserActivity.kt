/*
 * Hosts a search fragment set up for choosing a user for the session user, with a cancel button in
 * place of the back icon. Calling finish() closes the screen with a slide-down animation and then
 * posts ChooseUserEvent on the default bus. When that event arrives, the handler closes the screen
 * the same way without posting again.
 */
package cn.talneno.ui.usercenter

import android.os.Bundle
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ChooseUserEvent
import cn.talneno.core.annotation.Backable
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.visible
import cn.talneno.core.store.getSession
import kotlinx.android.synthetic.main.activity_choose_user.*
import org.jetbrains.anko.onClick

@Backable
class ChooseUserActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_user)
        setup()
    }

    private fun setup() {
        backIV.gone()
        rightTV.text = "取消"
        rightTV.visible()
        rightTV.onClick { finish() }
        titleTV.text = "选择要提醒的人"

        // Throws if there is no session; the fragment is built on every setup but is not always
        // added.
        var searchFg = SearchDataFragment.newInstance(getSession()!!.user.id, SearchDataFragment.TypeChooseUser)

        supportFragmentManager.beginTransaction()
                .apply {
                    // After recreation, the restored fragment already fills the container, so this
                    // check stops a second copy being stacked on top.
                    if (supportFragmentManager.findFragmentById(R.id.container) == null) add(R.id.container, searchFg)
                }.commitAllowingStateLoss()

        // Closes through super.finish() so that no further ChooseUserEvent is posted
        onRXEvent(ChooseUserEvent::class.java, {
            super.finish()
            overridePendingTransition(R.anim.empty, R.anim.out_bottom)
        })
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.empty, R.anim.out_bottom)
        // Posted after closing, so any listener on the bus learns the choice screen is gone,
        // including this activity's own handler.
        RxBus.defaultBus.post(ChooseUserEvent())
    }
}
