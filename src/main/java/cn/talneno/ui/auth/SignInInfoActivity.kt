/*
 * Collects a new user's avatar and nickname during sign-up, then submits them. The avatar comes
 * back from ImagePickerActivity as an ImagePickEvent on the RX bus rather than as an activity
 * result. Name edits and picked images both call checkNext, which keeps the next button enabled
 * only when both values are present. commit chains a name check, an image upload and a profile
 * update. It then opens the session and moves on to SignInInfoAgeActivity.
 */
package cn.talneno.ui.auth

import android.Manifest
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ImagePickEvent
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.onRXTextChanged
import cn.talneno.core.extensions.requestPermissionsWithCallback
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.store.Session
import cn.talneno.core.store.getSession
import cn.talneno.core.widget.SimpleToast
import cn.talneno.image.ImagePickerActivity
import cn.talneno.image.entity.LocalMedia
import cn.talneno.net.Net

import com.alibaba.sdk.android.man.MANServiceProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.io.File

import kotlinx.android.synthetic.main.activity_sign_in_info.*

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class SignInInfoActivity : BaseActivity() {

    /**
     * Set only by the ImagePickEvent handler. checkNext and commit both depend on it being
     * non-null.
     */
    var avatar: LocalMedia? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in_info)
        setup()
    }

    private fun setup() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // While the keyboard is open, the gap above nextTV shrinks from 93dp to 25dp so the button
        // can stay visible above it.
        KeyboardVisibilityEvent.registerEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {
                    val lp = nextTV.layoutParams as LinearLayout.LayoutParams
                    lp.topMargin = 25.asDp
                    nextTV.layoutParams = lp
                    // The scroll is posted so it runs after the margin change has been laid out.
                    // Reading contentLL.bottom earlier would give the old position.
                    nextTV.post {
                        val bottom = contentLL.bottom
                        contentSV.scrollTo(0, bottom)
                    }
                } else {
                    val lp = nextTV.layoutParams as LinearLayout.LayoutParams
                    lp.topMargin = 93.asDp
                    nextTV.layoutParams = lp
                }
            }
        })

        avatarIV.onClick {
            requestPermissionsWithCallback(arrayListOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            )) { granted ->
                if (granted) {
                    // Asks for one square image with no video. The result arrives later through
                    // the ImagePickEvent subscription below.
                    startActivity<ImagePickerActivity>("code" to "avatar", "count" to 1, "ratio" to 1, "video" to false)
                }
            }
        }

        // Time of the last length warning, used to show the toast at most once every 3 seconds.
        var lastClearTime = 0L
        onRXTextChanged(nameET) { text ->
            clearIV.visibility = (text.isNotBlank()).toVisibility()
            checkNext()

            // Example: pasting 21 characters sets the text to the first 20. That triggers this
            // listener again with length 20, which passes this check, so it does not loop. The
            // cursor is moved to the end.
            if (text.length > 20) {
                nameET.setText(text.substring(0, 20))
                nameET.setSelection(20)

                if (System.currentTimeMillis() - lastClearTime > 3000) {
                    SimpleToast.show("昵称不能超过20字")
                    lastClearTime = System.currentTimeMillis()
                }
            }
        }

        // Clearing the text fires the text listener, which hides clearIV and disables the next
        // button.
        clearIV.onClick { nameET.setText(null as CharSequence?) }

        // An event with no images is ignored, leaving any earlier avatar in place.
        onRXEvent(ImagePickEvent::class.java) { event ->
            val image = event.data.firstOrNull() ?: return@onRXEvent

            avatar = image
            Glide.with(this)
                    .load(image.path)
                    .transform(CircleCrop())
                    .into(avatarIV)

            checkNext()
        }

        nextTV.onClick {
            commit()
        }
    }

    private fun checkNext() {
        nextTV.isEnabled = (avatar != null) && nameET.text.isNotBlank()
    }

    private fun commit() {
        val name = nameET.text.toString()
        Net.checkName(name)
                .map {
                    // A null data or a false availability flag throws. This stops the chain before
                    // any upload happens.
                    if (it.data?.isNameAvailable == true) {
                        true
                    } else {
                        throw Exception("昵称非法或已被占用，请修改后重新提交")
                    }
                }
                .flatMap {
                    // The !! relies on nextTV being enabled only after an avatar was picked.
                    Net.uploadImage(File(avatar!!.path))
                            .map { it.data?.file }
                }
                .flatMap { file ->
                    Net.updateProfile(name, "", file)
                }
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext { result ->
                    result.data?.run {
                        // Copies localToken from the stored session into the returned profile
                        // before that profile is opened as the new session.
                        localToken = getSession(this@SignInInfoActivity)?.user?.localToken
                        Session.open(this)

                        startActivity<SignInInfoAgeActivity>()

                        // Reports the registration to analytics, using an empty string when the
                        // returned name is null.
                        MANServiceProvider.getService().getMANAnalytics().userRegister(this.name ?: "")

                        // Finishing removes this screen from the back stack, so Back from the age
                        // screen does not return here.
                        finish()
                    }
                }
    }
}
