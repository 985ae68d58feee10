/*
 * Lets the signed-in user edit a working copy of their profile (name, intro, avatar, gender and
 * birthday) and then save it. `setup` wires the clicks and listeners. Each change updates the
 * copied `user`, redraws the screen through `inflateUser` and sets `edited`, whose setter decides
 * whether Save is enabled. A new avatar arrives as an `ImagePickEvent` after `ImagePickerActivity`
 * is launched behind a permission check. `save` runs an optional image upload, then the profile
 * update, then the gender/birthday update, and finally reopens the session with the returned user
 * and closes the screen.
 */
package cn.talneno.ui.usercenter

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ImagePickEvent
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.onRXTextChanged
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.store.Session
import cn.talneno.core.store.getSession
import cn.talneno.core.utils.KeyboardUtils
import cn.talneno.core.widget.SimpleToast
import cn.talneno.image.ImagePickerActivity
import cn.talneno.net.Net
import cn.talneno.utils.DateUtils
import com.baoyz.actionsheet.ActionSheet
import com.bigkoo.pickerview.TimePickerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_edit_profile.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import java.io.File
import java.util.Calendar

class EditProfileActivity : BaseActivity() {

    /**
     * Runs when the activity is constructed, before `onCreate`, and throws if there is no session.
     * All edits go to the object returned by `copy()`; the session is replaced only after `save`
     * succeeds.
     */
    val user = getSession(this)!!.user.copy()
    /**
     * Built lazily, so the picker is created only on the first birthday tap.
     */
    private val timepicker: TimePickerView by lazy(BirthdayPickerInit(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_edit_profile)
        this.setup()
    }

    private fun setup() {
        this.backIV.onClick { this.finish() }
        this.titleTV.text = "编辑资料"
        this.rightTV.visible()
        this.rightTV.text = "保存"
        this.rightTV.onClick { save() }

        this.birthTV.onClick { this.modifyBirthday() }
        this.avatarLL.onClick { this.modifyAvatar() }
        this.genderTV.onClick { this.modifyGender() }
        // Events with no items are ignored. Only the first item's path becomes the avatar, which
        // is a local file path until `save` uploads it.
        this.onRXEvent(ImagePickEvent::class.java) {
            if (it.data.isEmpty()) return@onRXEvent
            this.user.avatar = it.data.firstOrNull()?.path
            this.edited = true
            this.inflateUser()
        }
        // With `init` set, `inflateUser` fills both text fields once. The text listeners are
        // attached below, so this initial fill does not mark the form as edited.
        this.inflateUser(true)
        // Assigning through the setter runs `inflateSaveButton`, so Save starts disabled.
        this.edited = false

        this.introET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only shows the length against 30; nothing here trims the intro.
                introCountTV.text = "${s?.length}/30"
                edited = true
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // throttles the length warning toast to once every 3 seconds
        var lastShowTime = 0L
        this.onRXTextChanged(this.nameET) {
            this.edited = true
            // For example, pasting 25 characters keeps the first 20 and puts the cursor at the
            // end. The `setText` call fires this listener again with 20 characters, which does not
            // pass the check, so it does not loop.
            if (it.length > 20) {
                this.nameET.setText(it.substring(0, 20))
                this.nameET.setSelection(20)
                if (System.currentTimeMillis() - lastShowTime > 3000L) {
                    SimpleToast.show("昵称不能超过20字")
                    lastShowTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Every edit path assigns this, so the setter re-checks the Save button's state after each
     * change.
     */
    var edited = false
        set(value) {
            field = value
            inflateSaveButton()
        }

    private fun inflateSaveButton() {
        // Save requires a change, a non-empty name and a non-blank avatar. A user without an
        // avatar cannot save until they pick one.
        val isValid = edited && nameET.text.toString().isNotEmpty() && !user.avatar.isNullOrBlank()
        rightTV.isEnabled = isValid
        rightTV.textColor = if (isValid) resColor(R.color.accent) else Color.parseColor("#666666")
    }

    /**
     * Without `init`, only the avatar, gender and birthday are redrawn, so text the user has typed
     * is not overwritten. An unset gender or birthday shows a grey prompt instead.
     */
    fun inflateUser(init: Boolean = false) {
        if (init) {
            this.nameET.setText(this.user.name)
            this.introET.setText(this.user.intro)
        }
        val grayColor = Color.parseColor("#666666")
        Glide.with(this).load(user.avatar).transform(CircleCrop()).into(this.avatarIV)
        genderTV.text = user.getLocalGenderCN() ?: "选择性别"
        this.genderTV.textColor = if (user.gender.isNullOrEmpty()) grayColor else resColor(R.color.text_main)
        birthTV.text = user.birthday ?: "选择生日"
        birthTV.textColor = if (!user.birthday.isNullOrEmpty()) resColor(R.color.text_main) else grayColor
    }

    private fun modifyAvatar() {
        Dexter.withContext(this)
            .withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
            .withListener(
                CompositeMultiplePermissionsListener(
                    object : MultiplePermissionsListener {
                        override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                            // The picker opens only when all three permissions are granted.
                            // Denials are handled by the snackbar listener in the composite, which
                            // offers a settings button.
                            if (report!!.areAllPermissionsGranted()) {
                                startActivity<ImagePickerActivity>(
                                    "code" to "avatar",
                                    "count" to 1,
                                    "ratio" to 1,
                                    "video" to false
                                )
                            }
                        }

                        override fun onPermissionRationaleShouldBeShown(list: List<PermissionRequest>, token: PermissionToken?) {
                        }
                    },
                    SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(root, R.string.permission_deny)
                        .withOpenSettingsButton(R.string.action_settings)
                        .build()
                )
            )
            .withErrorListener { }
            .check()
    }

    private fun modifyGender() {
        ActionSheet
            .createBuilder(this, supportFragmentManager)
            .setCancelButtonTitle("取消")
            .setOtherButtonTitles("男", "女")
            .setCancelableOnTouchOutside(true)
            .setListener(object : ActionSheet.ActionSheetListener {
                override fun onOtherButtonClick(actionSheet: ActionSheet?, index: Int) {
                    // Index 0 is the first button ("男") and maps to "male"; any other index maps
                    // to "female".
                    this@EditProfileActivity.user.gender = if (index == 0) "male" else "female"
                    this@EditProfileActivity.inflateUser()
                    this@EditProfileActivity.edited = true
                }

                override fun onDismiss(actionSheet: ActionSheet?, isCancel: Boolean) {
                }
            }).show()
    }

    private fun modifyBirthday() {
        KeyboardUtils.hideKeyboard(this)
        // Defaults to the current date when no birthday is set; otherwise the picker starts at the
        // parsed saved birthday.
        val calendar = Calendar.getInstance()
        if (!user.birthday.isNullOrBlank()) {
            calendar.time = DateUtils.getBitthDayDate(user.birthday!!)
        }
        timepicker.setDate(calendar)
        timepicker.show()
    }

    private fun save() {
        KeyboardUtils.hideKeyboard(this)
        val originAvatar = this.user.avatar ?: ""
        val name = nameET.getText().toString()
        val intro = introET.getText().toString()
        (if (originAvatar.isNotBlank() && !originAvatar.startsWith("http")) {
            Net.uploadImage(File(originAvatar))
                .map { it.data?.file }
        } else {
            Observable.just("")
        })
            .flatMap {
                // The chained calls run one after another; each starts only after the previous one
                // emits. An error in any of them skips the rest and is shown by `toastOnError`.
                Net.updateProfile(
                    name, intro,
                    avatar = if (it.isNullOrBlank()) null else it
                )
            }
            .flatMap { Net.updateGenderBirthday(this.user.gender ?: "", this.user.birthday ?: "") }
            .bindToLifecycle(this)
            .withLoading(this)
            .toastOnError()
            .subscribeNext { result ->
                val data = result.data
                // The returned user gets the current session's `localToken` before it is opened as
                // the new session. If `data` is null, the screen stays open.
                if (data != null) {
                    data.localToken = getSession(this)?.user?.localToken
                    Session.open(data)
                    this.finish()
                    SimpleToast.show("资料已保存")
                }
            }
    }
}
