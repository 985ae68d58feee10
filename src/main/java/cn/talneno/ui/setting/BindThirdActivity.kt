/*
 * Screen that shows whether the signed-in user is linked to WeChat and lets them link it. On
 * creation, setup wires the back and link clicks, then inflate draws the link button from the
 * session user. A click runs bindWechat, which starts a social login and sends the resulting code
 * to the server through Net.bindWechat. On success it marks the session user as bound, reopens the
 * session and calls inflate again to redraw the button.
 */
package cn.talneno.ui.setting

import android.app.Activity
import android.os.Bundle
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.store.Session
import cn.talneno.core.store.getSession
import cn.talneno.core.utils.AppUtils
import cn.talneno.core.widget.SimpleToast
import cn.talneno.net.Net
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.zfy.social.core.listener.OnLoginStateListener
import com.zfy.social.core.manager.LoginManager
import com.zfy.social.core.model.LoginResult
import com.zfy.social.core.model.SocialError
import kotlinx.android.synthetic.main.activity_bind_third.*
import org.jetbrains.anko.onClick

class BindThirdActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_third)

        setup()
    }

    private fun setup() {
        titleTV.text = "账户关联"
        backIV.onClick { finish() }

        bindLL.onClick { bindWechat() }

        inflate()
    }

    private fun inflate() {
        // Selected only when a session user exists and isBindWechat is explicitly false, so a
        // missing session or user is drawn as already linked.
        bindTV.isSelected = getSession()?.user?.isBindWechat == false
        bindTV.text = if (bindTV.isSelected) "点击关联" else "已关联"
        // The enabled state mirrors the selected state, so the button is disabled once the account
        // is linked.
        bindTV.isEnabled = bindTV.isSelected
    }

    // 201 is the WeChat login target
    private fun bindWechat(target: Int = 201) {
        if (target == 201 && !AppUtils.isWeixinInstalled()) {
            SimpleToast.show("客户端未安装")
            return
        }
        LoginManager.clearAllToken(this)
        LoginManager.clear()
        LoginManager.login(target, object : OnLoginStateListener {
            override fun onState(activity: Activity, result: LoginResult) {
                // Login states other than fail and success fall through with no action.
                when (result.state) {
                    // failure: error codes 102 and 103 are reported as a missing client
                    LoginResult.STATE_FAIL ->
                        if (result.error.code in arrayOf(SocialError.CODE_NOT_INSTALL, 103)) {
                            SimpleToast.show("客户端未安装")
                        }
                    // success
                    LoginResult.STATE_SUCCESS -> {
                        // The WeChat target sends the authorization code to the server, while any
                        // other target sends the access token instead.
                        val code = if (target == 201) {
                            result.wxAuthCode
                        } else {
                            result.accessToken.access_token
                        }
                        // The request is tied to this activity's lifecycle, shows a loading
                        // indicator and toasts any error.
                        Net.bindWechat(code)
                                .bindToLifecycle(this@BindThirdActivity)
                                .withLoading(this@BindThirdActivity)
                                .toastOnError()
                                .subscribeNext {
                                    // With no session user nothing is updated, so the button keeps
                                    // its unlinked look.
                                    getSession()?.user?.also {
                                        it.isBindWechat = true
                                        Session.open(it)
                                        inflate()
                                    }
                                    // Returns Unit explicitly so the lambda does not return the
                                    // result of also.
                                    Unit
                                }
                    }
                }
            }
        })
    }

}
