/*
 * Drives a one-tap phone number sign-in through the PhoneNumberAuthHelper SDK and sends each
 * outcome to a screen of the app. auth() stores the calling activity weakly and asks the lazily
 * built SDK instance for a login token. The SDK then calls back into the listener built inside
 * instance. A usable token goes to handleToken, which exchanges it through Net.loginToken and
 * opens a Session. Failure codes and buttons on the custom layout go to skip, switch or byPhone
 * instead. Each of these steps closes the SDK's login page through quitLoginPage and reads the
 * activity stored by auth(), so auth() must run first.
 */
package cn.talneno.helper

import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.talneno.R
import cn.talneno.config.Config
import cn.talneno.core.Core
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.store.Session
import cn.talneno.core.ui.RxActivity
import cn.talneno.net.Net
import cn.talneno.ui.auth.SignInActivity
import cn.talneno.ui.auth.SignInInfoActivity
import cn.talneno.ui.auth.SignInMobileActivity
import cn.talneno.ui.common.SplashActivity

import com.alibaba.sdk.android.man.MANServiceProvider
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.topPadding

import java.lang.ref.WeakReference

object AuthHelper {

    /**
     * Held weakly so this singleton does not keep a finished activity alive. Once it has been
     * collected, switch and byPhone start nothing but still close the login page, and handleToken
     * returns at once.
     */
    private var currentActivity: WeakReference<RxActivity>? = null

    /**
     * Built once, under a lock, on first access, so the listener, secret, UI config and custom
     * layout are registered only once per process. Later auth() calls reuse the same configured
     * instance.
     */
    internal val instance: PhoneNumberAuthHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val authHelper = PhoneNumberAuthHelper.getInstance(Core.instance, object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
                Log.d("PhoneNumberAuthHelper", "success:$ret")
                val tokenRet = Core.gson.fromJson(ret, TokenRet::class.java)
                // Only code "600000" with a non-empty token goes on to handleToken. Any other
                // success code, or an empty token, is dropped and the login page stays open.
                when (tokenRet.code) {
                    "600000" -> {
                        val token = tokenRet.token
                        if (!token.isNullOrEmpty()) handleToken(token)
                    }
                }
            }

            override fun onTokenFailed(ret: String) {
                Log.d("PhoneNumberAuthHelper", "failed:$ret")
                val tokenRet = Core.gson.fromJson(ret, TokenRet::class.java)
                // Code "700001" goes to switch, the literal text code goes to skip, and every
                // other failure code goes to byPhone, so each failure closes the login page.
                when (tokenRet.code) {
                    "700001" -> {
                        switch()
                    }
                    "用户取消操作" -> {
                        skip()
                    }
                    else -> {
                        byPhone()
                    }
                }
            }
        })

        authHelper.setAuthSDKInfo(Config.info.phoneNumberAuthSecret)
        authHelper.setUIClickListener(AuthUIControlClickListener { code, _, _ ->
            Log.d("Auth", "$code ")
            // Returns true only for click code "700003" and false for every other code; each code
            // is logged either way.
            code == "700003"
        })

        // The three Y offsets subtract the status bar height from fixed values. With a status bar
        // height of 24, the number field sits at 210, the login button at 251 and the switch link
        // at 326.
        authHelper.setAuthUIConfig(AuthUIConfig.Builder()
                .setLightColor(true)
                .setStatusBarColor(resColor(R.color.white))
                .setNavHidden(true)
                .setSloganHidden(true)
                .setPrivacyState(false)
                .setPrivacyOffsetY_B(25)
                .setPrivacyTextSize(18)
                .setAppPrivacyColor(
                        Color.parseColor("#666666"),
                        resColor(R.color.accent)
                )
                .setPrivacyBefore("若点击本机号码一键登录，则表示同意")
                .setCheckedImgPath("box_checked")
                .setUncheckedImgPath("box_normal")
                .setCheckBoxHeight(24)
                .setCheckBoxWidth(24)
                .setProtocolGravity(Gravity.CENTER)
                .setNumFieldOffsetY(234 - Core.statusBarHeight)
                .setNumberColor(resColor(R.color.text_main))
                .setNumberSize(20)
                .setLogBtnOffsetY(275 - Core.statusBarHeight)
                .setLogBtnBackgroundPath("button")
                .setLogBtnHeight(45)
                .setLogBtnMarginLeftAndRight(30)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextSize(20)
                .setSwitchOffsetY(350 - Core.statusBarHeight)
                .setSwitchAccTextSize(20)
                .setSwitchAccTextColor(Color.parseColor("#666666"))
                .setSwitchAccText("切换其他手机号")
                .setWebNavReturnImgPath("_back")
                .setWebNavTextSize(20)
                .setWebNavTextColor(
                        resColor(R.color.text_main)
                )
                .setWebNavColor(resColor(R.color.white))
                .create())

        authHelper.addAuthRegisterXmlConfig(AuthRegisterXmlConfig.Builder().setLayout(R.layout.activity_sign_in_token, object : AbstractPnsViewDelegate() {
            override fun onViewCreated(container: View) {
                // Pads the header by the status bar height while the negative top margin below
                // pulls it up by the same amount, so its content keeps its place and its
                // background extends behind the status bar.
                container.findViewById<LinearLayout>(R.id.headerLL).topPadding = Core.statusBarHeight
                val params = container.findViewById<LinearLayout>(R.id.headerLL).layoutParams as LinearLayout.LayoutParams
                params.topMargin = -Core.statusBarHeight
                // params is the same object as the header's layoutParams, so assigning the
                // property back hands the changed margin to the view again for layout.
                container.findViewById<LinearLayout>(R.id.headerLL).layoutParams = container.findViewById<LinearLayout>(R.id.headerLL).layoutParams

                container.findViewById<TextView>(R.id.skipTV).onClick {
                    skip()
                }

                container.findViewById<ImageView>(R.id.wechatIV).onClick {
                    // Passes third = true, while the failure path uses the default false.
                    byPhone(true)
                }
            }
        }).build())
        return@lazy authHelper
    }

    internal fun skip() {
        // Sets SplashActivity.skip and closes the page without starting any activity.
        SplashActivity.skip = true
        instance.quitLoginPage()
    }

    internal fun switch() {
        currentActivity?.get()?.startActivity<SignInMobileActivity>(
                "mode" to SignInMobileActivity.Mode.LOGIN
        )
        instance.quitLoginPage()
    }

    internal fun byPhone(third: Boolean = false) {
        currentActivity?.get()?.startActivity<SignInActivity>(
                "third" to third
        )
        instance.quitLoginPage()
    }

    internal fun handleToken(token: String) {
        // Set only after a response that carries data. doAfterTerminate checks it, so an error or
        // a response without data falls back to switch.
        var complete = false

        // Without a live activity, no request is made and the login page stays open.
        val activity = currentActivity?.get() ?: return
        val observable = Net.loginToken(token)
                .bindToLifecycle(activity)
                .toastOnError()
                .doAfterTerminate {
                    if (!complete) switch()
                }
        observable
                .subscribeNext { result ->
                    val data = result.data
                    if (data != null) {
                        data.user.localToken = data.token
                        Session.open(data.user)
                        // Only new users are sent to SignInInfoActivity; the session is opened in
                        // both cases.
                        if (data.isNew) {
                            activity.startActivity<SignInInfoActivity>()
                        }

                        val manService = MANServiceProvider.getService()
                        // A null user name is reported as an empty string.
                        manService.manAnalytics.updateUserAccount(data.user.name ?: "", data.user.id)
                        instance.quitLoginPage()

                        // Set inside onNext, before termination, so the doAfterTerminate check
                        // sees it and does not call switch.
                        complete = true
                    }
                }
    }

    fun auth(activity: RxActivity) {
        currentActivity = WeakReference(activity)
        // currentActivity is set before this request because the SDK callbacks read it; 5000 is
        // the timeout passed to getLoginToken.
        instance.getLoginToken(Core.instance, 5000)
    }
}
