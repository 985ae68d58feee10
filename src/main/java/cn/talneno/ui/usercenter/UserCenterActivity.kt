/*
 * Hosts a UserCenterFragment for the "id" extra under a transparent status bar. Through the event
 * bus, an instance already showing the same id finishes when a new one starts.
 */
package cn.talneno.ui.usercenter

import android.os.Bundle
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.UserCenterStartEvent
import cn.talneno.core.annotation.Backable
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.onRXEvent
import com.gyf.immersionbar.ImmersionBar

@Backable
class UserCenterActivity : BaseActivity() {

    val id by bindExtra<String>("id")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_center)
        setup()
    }

    private fun setup() {
        // The event is posted before this instance subscribes at the end of setup. Earlier
        // instances that are listening compare the id and finish on a match.
        RxBus.defaultBus.post(UserCenterStartEvent(id))
        ImmersionBar.with(this).transparentStatusBar().init()
        val fragment = UserCenterFragment.newInstance(id, true)
        val transaction = supportFragmentManager.beginTransaction()
        if (supportFragmentManager.findFragmentById(R.id.container) == null) transaction.add(R.id.container, fragment)
        transaction.commitAllowingStateLoss()

        onRXEvent<UserCenterStartEvent> {
            if (it.id == id) {
                finish()
            }
        }
    }
}
