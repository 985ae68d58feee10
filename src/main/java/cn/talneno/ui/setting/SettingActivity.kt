/*
 * Builds a settings screen that shows the masked phone number, the image cache size and the app
 * version, and whose rows open the binding, notification, web-document and update screens. All
 * views are wired once in setup after the layout is inflated. Logout asks for confirmation first,
 * then clears the session, posts a StartAuthEvent on the bus, resets the analytics account and
 * closes the screen a moment later.
 */
package cn.talneno.ui.setting

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.config.Config
import cn.talneno.core.bus.RxBus
import cn.talneno.bus.StartAuthEvent
import cn.talneno.core.store.Session
import cn.talneno.core.store.getSession
import cn.talneno.core.utils.AppUtils
import cn.talneno.core.widget.SimpleToast
import cn.talneno.helper.UpdateHelper
import cn.talneno.ui.common.WebActivity
import cn.talneno.ui.dialog.ConfirmDialog
import cn.talneno.utils.GlideCacheUtils
import com.alibaba.sdk.android.man.MANServiceProvider
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class SettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setup()
    }

    private fun setup() {
        findViewById<TextView>(R.id.titleTV).text = "设置"
        findViewById<ImageView>(R.id.backIV).onClick {
            finish()
        }

        val session = getSession(this)
        var mobile = session?.user?.mobile ?: ""
        // Masking needs more than seven characters: replaceRange(4, 7) swaps indices 4 to 6, so
        // "13812345678" becomes "1381***5678". Shorter numbers are shown unmasked, and with no
        // session the label shows only the prefix.
        if (mobile.length > 7) {
            mobile = mobile.replaceRange(4, 7, "***").toString()
        }
        findViewById<TextView>(R.id.phoneTV).text = "+86 $mobile"
        findViewById<LinearLayout>(R.id.phoneLL).onClick {
            SimpleToast.show("暂不支持修改手机号")
        }

        findViewById<TextView>(R.id.bindTV).onClick {
            startActivity<BindThirdActivity>()
        }

        findViewById<TextView>(R.id.notifyTV).onClick {
            startActivity<NotifySettingActivity>()
        }

        // The size is read only here, so it is not refreshed while the screen stays open.
        findViewById<TextView>(R.id.cacheTV).text = GlideCacheUtils.getInstance().getCacheSize(this)
        findViewById<LinearLayout>(R.id.cacheLL).onClick {
            SimpleToast.show("已清除缓存")
            GlideCacheUtils.getInstance().clearImageAllCache(this@SettingActivity)
            // The label is set to "0B" directly rather than by measuring the cache again after
            // clearing.
            findViewById<TextView>(R.id.cacheTV).text = "0B"
        }

        findViewById<TextView>(R.id.protocolTV).onClick {
            startActivity<WebActivity>(Pair("url", Config.info.protocolUrl), Pair("title", "用户协议"))
        }

        findViewById<TextView>(R.id.privacyTV).onClick {
            startActivity<WebActivity>(Pair("url", Config.info.privacyUrl), Pair("title", "隐私政策"))
        }

        findViewById<TextView>(R.id.pactTV).onClick {
            startActivity<WebActivity>(Pair("url", Config.info.pactUrl), Pair("title", "社区规范"))
        }

        findViewById<TextView>(R.id.versionTV).text = AppUtils.getVersionName()
        findViewById<LinearLayout>(R.id.versionLL).onClick {
            UpdateHelper.checkUpdate(this@SettingActivity, findViewById(android.R.id.content), true)
        }

        findViewById<TextView>(R.id.logoutTV).onClick {
            logout()
        }
    }

    private fun logout() {
        ConfirmDialog().show(supportFragmentManager, "确认退出登录吗？" ) {
            // The callback gets the user's choice, and nothing is cleared unless it is true.
            if (it) {
                Session.close()
                RxBus.defaultBus.post(StartAuthEvent(0))
                MANServiceProvider.getService().manAnalytics.updateUserAccount("", "")

                // finish runs 500 ms after the event is posted, scheduled through this view's
                // handler.
                findViewById<TextView>(R.id.protocolTV).postDelayed({
                    finish()
                }, 500)
            }
        }
    }

}
