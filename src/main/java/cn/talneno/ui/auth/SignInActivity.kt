/*
 * Presents the sign-in entry screen, offering mobile-number sign-in, WeChat login and a skip
 * option, all gated on a selectable agreement text with two tappable links. setup wires the views
 * and must run before onCreate can trigger the WeChat button programmatically. A successful
 * third-party login exchanges the returned code through Net, opens the Session and posts
 * SignInFinishEvent, which closes this screen through the bus subscription made in setup.
 */
package cn.talneno.ui.auth

import android.app.Activity
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.SignInFinishEvent
import cn.talneno.config.Config
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.store.Session
import cn.talneno.core.utils.AppUtils
import cn.talneno.core.widget.SimpleToast
import cn.talneno.net.Net
import cn.talneno.ui.common.SplashActivity
import cn.talneno.ui.common.WebActivity

import com.alibaba.sdk.android.man.MANServiceProvider
import com.gyf.immersionbar.ImmersionBar
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.zfy.social.core.listener.OnLoginStateListener
import com.zfy.social.core.manager.LoginManager
import com.zfy.social.core.model.LoginResult
import com.zfy.social.core.model.SocialError

import kotlinx.android.synthetic.main.activity_sign_in.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.topPadding

class SignInActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        setup()

        // Runs after setup so the click listener and the agreement state already exist when the
        // WeChat login is started automatically.
        if (third == true) {
            wechatIV.callOnClick()
        }

    }

    /**
     * Read from the launching intent; absent extras give null, which the == true checks treat as
     * false.
     */
    val third: Boolean? by bindExtra("third")

    private fun setup() {

        // Any SignInFinishEvent, including the one this screen posts after login, finishes the
        // activity; the subscription ends with the lifecycle.
        RxBus.defaultBus
                .toAutoLifecycleObservable(this@SignInActivity, SignInFinishEvent::class.java)
                .subscribeNext {
                    finish()
                }

        headerLL.topPadding = ImmersionBar.getStatusBarHeight(this)

        skipTV.onClick {
            SplashActivity.skip = true
            finish()
        }

        signInLL.onClick {
            if (!protocolTV.isSelected) {
                SimpleToast.show("请先阅读并勾选同意相关协议和政策")
            } else {
                startActivity<SignInMobileActivity>("mode" to SignInMobileActivity.Mode.LOGIN)
            }
        }

        wechatIV.onClick {

            if (!protocolTV.isSelected) {
                SimpleToast.show("请先阅读并勾选同意服务协议")
            } else {
                thirdLogin(201)
            }


        }

        // Without a movement method, the ClickableSpans below would draw but never receive taps.
        protocolTV.movementMethod = LinkMovementMethod.getInstance() // 仅仅 SpannableString has link ,textView link, this method to active link

        val text = protocolTV.text as CharSequence
        val strBuilder = SpannableStringBuilder(text)

        // Marks the last 4 characters as the privacy link; for a 20-character text that is range
        // 16 to 20.
        strBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity<WebActivity>("url" to Config.info.privacyUrl, "title" to "隐私政策")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resColor(R.color.accent)
                ds.isUnderlineText = false
                ds.clearShadowLayer()
            }
        }, strBuilder.length - 4, strBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Marks characters from length minus 9 up to length minus 5, e.g. 11 to 15 for 20
        // characters, so the text must keep its wording and be at least 9 characters long.
        strBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "服务协议")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resColor(R.color.accent)
                ds.isUnderlineText = false
                ds.clearShadowLayer()
            }
        }, strBuilder.length - 9, strBuilder.length - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


        protocolTV.text = strBuilder

        // Tapping the text toggles selection, which the sign-in and WeChat handlers check before
        // proceeding.
        protocolTV.onClick {
            protocolTV.isSelected = !protocolTV.isSelected
        }

        if (third == true) {
            protocolTV.callOnClick()
        }


        // Sets the agreement as selected regardless of the earlier toggle and hides it, so both
        // checks above pass.
        protocolTV.isSelected = true
        protocolTV.gone()



    }


    private fun thirdLogin(target: Int) {

        // Only target 201 is checked against the installed WeChat client before login starts.
        if (target == 201 && !AppUtils.isWeixinInstalled()) {
            SimpleToast.show("客户端未安装")
            return
        }

        // Clearing stored tokens and the manager state first makes each attempt request a fresh
        // authorization.
        LoginManager.clearAllToken(this)
        LoginManager.clear()

        LoginManager.login(target, object : OnLoginStateListener {
            override fun onState(activity: Activity?, result: LoginResult?) {
                when (result!!.state) {
                    LoginResult.STATE_SUCCESS -> {

                        // Target 201 sends the WeChat auth code; any other target sends the access
                        // token, both through loginWechat.
                        val code = if (target == 201) result.wxAuthCode else result.accessToken.access_token

                        Net.loginWechat(code)
                                .bindToLifecycle(this@SignInActivity)
                                .withLoading(this@SignInActivity)
                                .toastOnError()
                                .subscribeNext {
                                    // A response without data produces no session and no finish
                                    // event, leaving the screen open.
                                    it.data?.let {
                                        // The token is copied onto the user before Session.open so
                                        // the stored session carries it.
                                        it.user.localToken = it.token

                                        Session.open(it.user)

                                        // New users are sent to the info screen, but the finish
                                        // event below still closes this one.
                                        if (it.isNew) {
                                            startActivity<SignInInfoActivity>()

                                        }

                                        MANServiceProvider.getService().getMANAnalytics().updateUserAccount(it.user.name ?: "", it.user.id)
                                        RxBus.defaultBus.post(SignInFinishEvent())
                                    }
                                }


                    }
                    // Other failure codes, and states other than success or fail, are ignored
                    // silently.
                    LoginResult.STATE_FAIL -> {
                        // 102 and 103 both mean the client app is unavailable
                        if (result.error.code in arrayOf(SocialError.CODE_NOT_INSTALL, 103)) {
                            SimpleToast.show("客户端未安装")
                        }
                    }
                }
            }
        })
    }


    /**
     * Back presses are swallowed, so the screen closes only through skip or the finish event.
     */
    override fun onBackPressed() {

    }

}
