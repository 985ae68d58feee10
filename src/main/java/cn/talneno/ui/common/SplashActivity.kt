/*
 * Shows a full-screen splash, gets the protocol agreed to once, then routes to authentication or
 * the main screen. onCreate shows the protocol dialog when agreement is missing, and onResume
 * schedules splash(), which does nothing until agreement is stored.
 */
package cn.talneno.ui.common

import android.os.Bundle
import cn.talneno.R
import cn.talneno.core.Core
import cn.talneno.core.store.Prefs
import cn.talneno.core.store.getSession
import cn.talneno.core.ui.RxActivity
import cn.talneno.helper.AuthHelper
import cn.talneno.ui.MainActivity
import cn.talneno.ui.dialog.ProtocolDialog
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_splash.*
import org.jetbrains.anko.startActivity

class SplashActivity : RxActivity() {

    companion object {
        /**
         * When true, splash() opens MainActivity even without a session.
         */
        var skip: Boolean = false
    }

    /**
     * Only the first onResume waits 100 ms before splash(); later resumes, such as returning from
     * authentication, run it at once.
     */
    var firstSplash: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        ImmersionBar.with(this)
                .fullScreen(true)
                .transparentStatusBar()
                .transparentNavigationBar()
                .init()
        if(Core.statusBarHeight == 0) {
            Core.statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        }
        if(!Prefs.protocolAgreed) {
            // A which of 0 declines and closes this screen; any other value stores agreement and
            // calls splash() again, because the call from onResume returned early.
            ProtocolDialog().show(this.supportFragmentManager, { which ->
                if(which == 0) {
                    this.finish()
                } else {
                    Prefs.protocolAgreed = true
                    splash()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        coverIV.postDelayed({
            splash()
        }, if(firstSplash) 100L else 0L)
        firstSplash = false
    }

    private fun splash() {
        if(!Prefs.protocolAgreed) {
            return
        }
        if(getSession() == null && !skip) {
            AuthHelper.auth(this)
        } else {
            // Forwards the launch intent's data URI as a string, or an empty string when there is
            // none.
            this.startActivity<MainActivity>("data" to (this.intent.data?.toString() ?: ""))
            finish()
            this.overridePendingTransition(R.anim.empty, R.anim.empty)
        }
    }

}
