/*
 * Robolectric tests of first start and sign-in. They cover the terms dialog, the splash routing
 * with and without a session, SMS sign-in, and the new-user steps (name and avatar, gender and
 * birthday, groups, users to follow). Steps that depend on the backend are polled with waitFor,
 * and navigation is checked through the intents each screen starts. The tests for later new-user
 * steps sign in and open that step directly, then read the saved profile back through Net.
 */
package cn.talneno

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cn.talneno.core.store.Prefs
import cn.talneno.core.store.Session
import cn.talneno.image.ImagePickerActivity
import cn.talneno.net.Net
import cn.talneno.ui.MainActivity
import cn.talneno.ui.auth.SignInActivity
import cn.talneno.ui.auth.SignInInfoActivity
import cn.talneno.ui.auth.SignInInfoAgeActivity
import cn.talneno.ui.auth.SignInMobileActivity
import cn.talneno.ui.auth.SigninRecommendGroupActivity
import cn.talneno.ui.auth.SigninRecommendUserActivity
import cn.talneno.ui.common.SplashActivity
import cn.talneno.ui.dialog.ProtocolDialog
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.view.UCropView

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    @Before
    fun freshStart() {
        // SplashActivity.skip is a static flag, so it would carry over between tests; it is
        // cleared before each test.
        SplashActivity.skip = false
    }

    @Test
    fun firstStartShowsTheTermsAndAgreeingGoesOn() {
        // On a first start the terms are not yet agreed, so the splash must show exactly one
        // ProtocolDialog.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val dialog = splash.supportFragmentManager.fragments.filterIsInstance<ProtocolDialog>().single()
        // The agreement text arrives after the dialog opens, so the test waits for it before
        // confirming.
        waitFor("the agreement text") { dialog.requireView().findViewById<TextView>(R.id.contentTV).text.isNotEmpty() }
        dialog.requireView().findViewById<TextView>(R.id.confirmTV).performClick()
        waitFor("the next screen") { shadowOf(splash).nextStartedActivity != null }
    }

    @Test
    fun startWithoutSessionFallsBackFromOneClickToSmsSignInAndWithOneGoesToMain() {
        // With the terms marked as agreed, the splash goes straight on to routing.
        Prefs.protocolAgreed = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // Without a session the splash opens SignInActivity.
        val signInIntent = nextStarted(splash, SignInActivity::class.java)
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, signInIntent).setup().get()
        // One-click sign-in is expected to fall back to the SMS screen in LOGIN mode.
        signIn.click(R.id.signInLL)
        val sms = nextStarted(signIn, SignInMobileActivity::class.java)
        assertEquals(SignInMobileActivity.Mode.LOGIN, sms.getSerializableExtra("mode"))

        // Once a session exists, a new splash routes to MainActivity instead.
        signIn("13900000001")
        val again = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        nextStarted(again, MainActivity::class.java)
    }

    @Test
    fun smsSignInRefusesAWrongCodeThenANewNumberGoesOnToTheInfoSteps() {
        val mobile = "13900000101"
        val a = smsScreen()
        // Ten digits, one fewer than the numbers used elsewhere, must be refused before any code
        // is sent.
        a.text(R.id.mobileET, "1390000010")
        assertEquals("请输入正确的手机号码", toastOf { a.click(R.id.sendCodeTV) })

        a.text(R.id.mobileET, mobile)
        a.click(R.id.sendCodeTV)
        // The SMS code is read back from the server's log, because the gateway only writes to it.
        waitFor("the SMS code") { server.lastSmsCode(mobile) != null }
        val code = server.lastSmsCode(mobile)!!
        // This picks a code that is sure to be wrong: 654321 when the real code is 123456, and
        // 123456 otherwise.
        a.text(R.id.codeET, if (code == "123456") "654321" else "123456")
        assertEquals("验证码错误", toastOf { a.click(R.id.nextTV) })
        assertNull(Session.current)

        a.text(R.id.codeET, code)
        a.click(R.id.nextTV)
        waitFor("the sign-in") { Session.current != null }
        assertEquals(mobile, Session.current!!.user.mobile)
        // A new number goes on to the info steps, and the SMS screen closes.
        nextStarted(a, SignInInfoActivity::class.java)
        assertTrue(a.isFinishing)
    }

    @Test
    fun smsSignInOfAKnownNumberSkipsTheInfoSteps() {
        // The number belongs to an existing user named 书虫, as the assertion below shows.
        val mobile = "13800000003"
        val a = smsScreen()
        a.text(R.id.mobileET, mobile)
        a.click(R.id.sendCodeTV)
        waitFor("the SMS code") { server.lastSmsCode(mobile) != null }
        a.text(R.id.codeET, server.lastSmsCode(mobile)!!)
        a.click(R.id.nextTV)
        waitFor("the sign-in") { Session.current != null }
        assertEquals("书虫", Session.current!!.user.name)
        assertTrue(a.isFinishing)
        // A known user gets no info step: the screen closes without starting another.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun wechatSignInReportsItIsUnavailable() {
        val a = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        assertEquals("客户端未安装", toastOf { a.click(R.id.wechatIV) })
        assertNull(Session.current)
        assertFalse(a.isFinishing)
    }

    @Test
    fun guestSkipsSignInAndIsAskedToSignInToPublish() {
        Prefs.protocolAgreed = true
        // The controller is kept so the splash can be paused and resumed below.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, nextStarted(splash.get(), SignInActivity::class.java)).setup().get()
        signIn.click(R.id.skipTV)
        assertTrue(signIn.isFinishing)
        // Pausing and resuming brings the user back to the splash after sign-in is skipped. The
        // splash must then start MainActivity with no session.
        splash.pause().resume()
        val main = Robolectric.buildActivity(MainActivity::class.java, nextStarted(splash.get(), MainActivity::class.java)).setup().get()
        assertNull(Session.current)

        // A guest who taps publish is sent to sign in.
        main.click(R.id.publishTab)
        nextStarted(main, SignInActivity::class.java)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // uCrop decodes, crops and writes a real picture
    fun newUserSetsAvatarAndNicknameWithATakenNameRefused() {
        val me = signIn("13900000201")
        deviceMedia()
        // Storage and camera are granted in advance so the picker does not stop to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(SignInInfoActivity::class.java).setup().get()
        val next = a.findViewById<TextView>(R.id.nextTV)
        a.text(R.id.nameET, "小林")
        // A name alone does not enable the next button; an avatar is also needed.
        assertFalse(next.isEnabled)

        // the avatar: a picture from the device, cropped square on uCrop's own screen
        a.click(R.id.avatarIV)
        val picker = a.opened(ImagePickerActivity::class.java)
        cells(picker)[1].findViewById<View>(R.id.contentIV).performClick()
        // The crop request's intent is kept so that uCrop's result can be handed back to the
        // picker below.
        val cropping = shadowOf(picker).peekNextStartedActivityForResult().intent
        val crop = picker.opened(UCropActivity::class.java)
        // uCrop decodes the picture in the background, so the test waits until its view holds a
        // drawable.
        waitFor("the picture to crop") { crop.findViewById<UCropView>(com.yalantis.ucrop.R.id.ucrop)!!.cropImageView.drawable != null }
        shadowOf(crop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop)
        waitFor("the crop saved") { crop.isFinishing }
        // Robolectric does not pass results between activities by itself, so the crop result is
        // delivered to the picker by hand.
        shadowOf(picker).receiveResult(cropping, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertTrue(picker.isFinishing)
        waitFor("the avatar") { next.isEnabled }

        // "小林" is refused, and the screen stays where it is.
        assertEquals("昵称非法或已被占用，请修改后重新提交", toastOf { a.click(R.id.nextTV) })
        assertNull(shadowOf(a).nextStartedActivity)

        a.text(R.id.nameET, "新人201")
        a.click(R.id.nextTV)
        nextStarted(a, SignInInfoAgeActivity::class.java)
        val saved = fetch(Net.getUserDetail(me.id))
        assertEquals("新人201", saved.name)
        // The saved avatar is the uploaded image's URL, which lies under /files/images/.
        assertTrue(saved.avatar!!.contains("/files/images/"))
        assertEquals("新人201", Session.current!!.user.name)
        // The profile update keeps the same local token, so the session survives the change.
        assertEquals(me.localToken, Session.current!!.user.localToken)
    }

    @Test
    fun newUserSetsGenderAndBirthday() {
        val me = signIn("13900000301")
        val a = Robolectric.buildActivity(SignInInfoAgeActivity::class.java).setup().get()
        val next = a.findViewById<TextView>(R.id.nextTV)
        a.click(R.id.genderFemaleTV)
        // A gender alone does not enable the next button.
        assertFalse(next.isEnabled)
        a.click(R.id.ageFL)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // DatePicker months start at 0, so 4 is May. That is why the screen shows 5月 and the
        // backend stores 1995-05-20.
        datePicker(dialog.window!!.decorView)!!.updateDate(1995, 4, 20)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("1995年5月20日", listOf(R.id.ageYearTV, R.id.ageMonthTV, R.id.ageDayTV).joinToString("") { a.findViewById<TextView>(it).text })
        assertTrue(next.isEnabled)

        a.click(R.id.nextTV)
        nextStarted(a, SigninRecommendGroupActivity::class.java)
        val saved = fetch(Net.getUserDetail(me.id))
        assertEquals("female", saved.gender)
        assertEquals("1995-05-20", saved.birthday)
    }

    @Test
    fun newUserJoinsThePickedGroups() {
        val me = signIn("13900000401")
        val a = Robolectric.buildActivity(SigninRecommendGroupActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.contentRV)
        val next = a.findViewById<TextView>(R.id.nextTV)
        waitFor("the groups") { (list.adapter?.itemCount ?: 0) >= 2 }
        assertFalse(next.isEnabled)
        val picked = (0..1).map { i ->
            layout(list)
            val item = list.findViewHolderForAdapterPosition(i)!!.itemView as TextView
            assertTrue(item.performClick())
            item.text.toString()
        }
        // The button counts the picked groups: two clicks give "（已选2个）".
        assertEquals("（已选2个）下一步", next.text)
        assertTrue(next.isEnabled)

        a.click(R.id.nextTV)
        nextStarted(a, SigninRecommendUserActivity::class.java)
        // The joined groups are compared as sets of names, so their order does not matter.
        assertEquals(picked.toSet(), fetch(Net.getUserDetail(me.id)).groups!!.map { it["name"] }.toSet())
    }

    @Test
    fun newUserFollowsTheRecommendedUsersLeftPicked() {
        val me = signIn("13900000501")
        val a = Robolectric.buildActivity(SigninRecommendUserActivity::class.java).setup().get()
        val next = a.findViewById<TextView>(R.id.nextTV)
        // The count shows once the recommended users have loaded, all of them picked.
        waitFor("the users") { next.text.startsWith("（已选") }
        val count = Regex("已选(\\d+)个").find(next.text)!!.groupValues[1].toInt()
        val pager = a.findViewById<ViewPager>(R.id.contentVP)
        layout(pager)
        // This is the first user cell on the pager's first page; clicking it unpicks that user.
        val first = (pager.getChildAt(0) as ViewGroup).getChildAt(0)
        val dropped = first.findViewById<TextView>(R.id.nameTV).text.toString()
        assertTrue(first.performClick())
        // The count drops by one; for example, 6 picked becomes "（已选5个）准备好了".
        assertEquals("（已选${count - 1}个）准备好了", next.text)

        a.click(R.id.nextTV)
        waitFor("the follows") { a.isFinishing }
        val following = fetch(Net.getFollowingUsers(me.id)).data!!.map { it.data.name }
        assertEquals(count - 1, following.size)
        // Exactly the users left picked are followed, and the dropped one is not among them.
        assertFalse(dropped in following)
    }

    // ---------------------------------------------------------------- helpers

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Opens the SMS screen in LOGIN mode, the mode the sign-in screen's fallback uses.
     */
    private fun smsScreen(): SignInMobileActivity = Robolectric.buildActivity(SignInMobileActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SignInMobileActivity::class.java).putExtra("mode", SignInMobileActivity.Mode.LOGIN)).setup().get()

    /**
     * The main looper is idled after setText so that any text watchers it posts have run before
     * the next step.
     */
    private fun Activity.text(id: Int, value: String) {
        findViewById<EditText>(id).setText(value)
        idle()
    }

    /** The text of the toast shown while running [action] (and the replies it waits for). */
    private fun toastOf(action: () -> Unit): String {
        // The shadow is reset so that the toast count below reflects only this action.
        ShadowToast.reset()
        action()
        waitFor("a toast") { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast()
    }

    /** The next activity [from] starts (after the main looper's delayed work), which must be [type]. */
    private fun nextStarted(from: Activity, type: Class<out Activity>): Intent {
        // Each try moves the main looper 200 ms on before reading the next intent.
        // nextStartedActivity removes the intent from the queue, so a later call sees the one
        // after it.
        var next: Intent? = null
        waitFor("the next screen") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            next = shadowOf(from).nextStartedActivity
            next != null
        }
        // The intent must name the expected activity class, or the test fails here.
        assertEquals(type.name, next!!.component!!.className)
        return next!!
    }

    private fun layout(v: View) {
        // The view is measured and laid out at an exact 1080×1920, so children exist whatever its
        // own layout asks for.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
        idle()
    }

    /**
     * Searches the view tree depth first and returns the first DatePicker found, or null when
     * there is none.
     */
    private fun datePicker(v: View): DatePicker? =
        v as? DatePicker ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { datePicker(g.getChildAt(it)) } }

}
