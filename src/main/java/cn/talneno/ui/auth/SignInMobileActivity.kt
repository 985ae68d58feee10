/*
 * Runs the mobile sign-in screen: the user types a number, requests a verification code, then
 * submits the number and code. The `mode` extra picks LOGIN or BIND, and that choice sets the
 * titles and button labels. Every edit to either field, and every start or end of the countdown,
 * calls `onInputChanged`, which rebuilds the button states from the text and the shared `ticking`
 * flag. A successful login opens the `Session` and posts `SignInFinishEvent`, which this screen
 * also listens for in order to close itself.
 */
package cn.talneno.ui.auth

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.SignInFinishEvent
import cn.talneno.core.annotation.AutoHideKeyboard
import cn.talneno.core.bus.RxBus
import cn.talneno.core.bus.SessionChangeEvent
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.onRXTextChanged
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.store.Session
import cn.talneno.core.utils.KeyboardUtils
import cn.talneno.core.widget.SimpleToast
import cn.talneno.net.Net
import com.alibaba.sdk.android.man.MANServiceProvider
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_sign_in_mobile.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

@AutoHideKeyboard
class SignInMobileActivity : BaseActivity() {

    private val mode by bindExtra<Mode>("mode")
    private val thirdInfo by bindExtra<String>("thirdInfo")
    var countdownTime: CountDownTimer? = null
    /**
     * The custom setter updates the `+code` label, but the initial value does not go through the
     * setter. Any value other than "86" lifts the 11-digit check in `sendCode`.
     */
    var zoneCode = "86"
        set(value) {
            field = value
            zoneCodeTV.text = "+$field"
        }
    /**
     * True while the resend countdown runs. It keeps the send button disabled but still in the
     * accent colour.
     */
    var ticking = false

    enum class Mode {
        LOGIN, BIND
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in_mobile)
        setup()
    }

    private fun setup() {
        // Closes this screen whenever any sign-in finishes, including its own successful login.
        RxBus.defaultBus.toAutoLifecycleObservable(this, SignInFinishEvent::class.java).subscribeNext {
            finish()
        }
        backIV.onClick {
            finish()
        }
        loginTitleTV.gone()
        bindTitleTV.gone()
        clearIV.gone()
        clearIV.onClick {
            mobileET.setText(null)
        }
        when (mode) {
            Mode.LOGIN -> {
                actionRL.elevation = asDp(0).toFloat()
                loginTitleTV.visible()
                nextTV.text = "下一步"
            }
            Mode.BIND -> {
                titleTV.text = "绑定手机号"
                rightTV.text = "跳过"
                rightTV.onClick {
                    startActivity<SignInInfoActivity>()
                }
                bindTitleTV.visible()
                nextTV.text = "确认绑定"
            }
        }
        KeyboardVisibilityEvent.setEventListener(this) {
        }
        onRXTextChanged(mobileET) {
            onInputChanged()
        }
        onRXTextChanged(codeET) {
            onInputChanged()
        }
        sendCodeTV.onClick {
            sendCode()
        }
        nextTV.onClick {
            signIn()
        }
        onRXEvent(SessionChangeEvent::class.java) {
            finish()
        }
        zoneCodeTV.onClick {
        }
    }

    private fun sendCode() {
        val mobile = mobileET.text.toString().replace(" ", "")
        // Spaces are removed first, so "123 4567 8901" counts as 11 characters and passes. Under
        // zone "86" a 10-digit number is rejected and focus goes back to the mobile field.
        if (mobile.isNotBlank() && (mobile.length == 11 || zoneCode != "86")) {
            Net.sendCode(mobile)
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext {
                    // The countdown starts only after the code request succeeds. On failure
                    // `toastOnError` shows the error and the button stays usable.
                    countdown()
                    KeyboardUtils.showKeyboard(codeET)
                }
        } else {
            SimpleToast.show("请输入正确的手机号码")
            KeyboardUtils.showKeyboard(mobileET)
        }
    }

    private fun signIn() {
        KeyboardUtils.hideKeyboard(this)
        val mobile = mobileET.text.toString()
        val code = codeET.text.toString()
        when (mode) {
            Mode.LOGIN -> {
                Net.login(mobile, code)
                    .bindToLifecycle(this)
                    .withLoading(this)
                    .toastOnError()
                    .subscribeNext {
                        // A response with null `data` is ignored with no message.
                        it.data?.let { data ->
                            data.user.localToken = data.token
                            Session.open(data.user)
                            // New users are sent to the profile screen. The event posted
                            // afterwards then finishes this activity.
                            if (data.isNew) {
                                startActivity<SignInInfoActivity>()
                            }
                            MANServiceProvider.getService().manAnalytics.updateUserAccount(data.user.name.orEmpty(), data.user.id)
                            RxBus.defaultBus.post(SignInFinishEvent())
                        }
                    }
            }
            Mode.BIND -> {
            }
        }
    }

    private fun countdown() {
        // Cancels any earlier timer so two timers never write the label at once.
        countdownTime?.cancel()
        ticking = true
        onInputChanged()
        // Each tick divides the remaining milliseconds by 1000 with integer division. For example,
        // 58400 ms shows as "58s".
        countdownTime = object : CountDownTimer(59000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                sendCodeTV.text = "获取验证码（${millisUntilFinished / 1000}s）"
            }

            override fun onFinish() {
                ticking = false
                sendCodeTV.text = "获取验证码"
                onInputChanged()
            }
        }.apply {
            start()
        }
    }

    private fun onInputChanged() {
        // Sending is allowed once the field has any text and no countdown is running. The full
        // format check happens in `sendCode`.
        sendCodeTV.isEnabled = mobileET.text.isNotEmpty() && !ticking
        sendCodeTV.textColor = if (sendCodeTV.isEnabled || ticking) {
            resColor(R.color.accent)
        } else {
            Color.parseColor("#666666")
        }
        // Requires exactly 11 characters, spaces included, whatever the zone code is.
        nextTV.isEnabled = mobileET.text.length == 11 && !codeET.text.isBlank()
        clearIV.visibility = (!mobileET.text.isBlank()).toVisibility()
    }

    override fun onDestroy() {
        // Stops the timer so its callbacks do not touch views after the activity is destroyed.
        countdownTime?.cancel()
        super.onDestroy()
    }
}
