/*
 * Robolectric tests of the settings screens. Each test first calls signIn with a mobile number of
 * its own, then builds one activity and drives it with clicks. Results are checked in four places:
 * on screen, in toasts, in the intents the activity starts, and in what Net reads back from the
 * backend. Replies from the backend arrive later than the click that asked for them, so those
 * checks are wrapped in waitFor instead of being asserted at once.
 */
package cn.talneno

import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import cn.talneno.config.Config
import cn.talneno.core.store.Prefs
import cn.talneno.core.store.Session
import cn.talneno.net.Net
import cn.talneno.ui.common.WebActivity
import cn.talneno.ui.dialog.ConfirmDialog
import cn.talneno.ui.setting.BindThirdActivity
import cn.talneno.ui.setting.NotifySettingActivity
import cn.talneno.ui.setting.SettingActivity

import com.bumptech.glide.Glide

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    @Test
    fun settingsShowTheMobileClearTheCacheCheckTheVersionAndOpenTheAgreementPages() {
        signIn("13900001001")
        // A 2048-byte file in Glide's photo cache is what makes the cache line read "2KB" (2048 /
        // 1024 = 2) on the next line.
        File(Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication())!!, "cached").writeBytes(ByteArray(2048))
        val a = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // The mobile is masked as "+86 ", then the first four digits, "***" and the last four:
        // 13900001001 gives "1390" + "***" + "1001".
        assertEquals("+86 1390***1001", a.textOf(R.id.phoneTV))
        assertEquals("2KB", a.textOf(R.id.cacheTV))
        // The toast shadow is cleared so that the latest toast can only come from the click below.
        ShadowToast.reset()
        a.click(R.id.cacheLL)
        assertEquals("已清除缓存", ShadowToast.getTextOfLatestToast())
        assertEquals("0B", a.textOf(R.id.cacheTV))
        a.click(R.id.versionLL)
        // The version check answers only after a reply from the backend, so the toast is polled
        // for rather than read at once.
        waitFor("the version checked") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }

        val pages = listOf(R.id.protocolTV to Config.info.protocolUrl, R.id.privacyTV to Config.info.privacyUrl, R.id.pactTV to Config.info.pactUrl)
        // Each link must start an activity whose "url" extra is its page. The intents are kept in
        // list order, so opened[0] is the user agreement.
        val opened = pages.map { (id, url) ->
            a.click(id)
            shadowOf(a).nextStartedActivity.also { assertEquals(url, it.getStringExtra("url")) }
        }
        val web = Robolectric.buildActivity(WebActivity::class.java, opened[0]).setup().get()
        assertEquals("用户协议", web.textOf(R.id.titleTV))
        assertEquals(Config.info.protocolUrl, shadowOf(web.findViewById<WebView>(R.id.webV)).lastLoadedUrl)
        web.findViewById<WebView>(R.id.webV).settings.let { // a page reads no other origin's data, nor insecure parts
            assertFalse(it.allowUniversalAccessFromFileURLs)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, it.mixedContentMode)
        }
    }

    @Test
    fun logOutAsksFirstAndThenClosesTheSession() {
        signIn("13900001101")
        val a = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Declining the dialog must leave both the session and the screen as they were.
        confirm(a, ok = false)
        assertNotNull(Session.current)
        assertFalse(a.isFinishing)

        confirm(a, ok = true)
        assertNull(Session.current)
        assertNull(Prefs.currentUser)
        // The screen finishes only after delayed main-looper work, so the clock is moved on 600 ms
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(a.isFinishing)
    }

    @Test
    fun notificationPreferencesAreSaved() {
        signIn("13900001201")
        val a = Robolectric.buildActivity(NotifySettingActivity::class.java).setup().get()
        val like = a.findViewById<SwitchCompat>(R.id.likeS)
        val comment = a.findViewById<SwitchCompat>(R.id.commentS)
        // The switches mean nothing until the activity has loaded its data, that is, until data is
        // non-null.
        waitFor("the settings") { fetched(a) }
        assertTrue(like.isChecked)
        a.click(R.id.likeLL)
        waitFor("the save") { !like.isChecked }
        assertTrue(comment.isChecked)
        // The saved settings are read back from the backend. Only like is off, so the click
        // changed one key and kept the other three.
        val saved = fetch(Net.getNotificationConfig())
        assertFalse(saved.like)
        assertTrue(saved.comment && saved.at && saved.inform)

        // A fresh activity loads the settings again, which shows the off state was stored and not
        // only kept on the first screen.
        val again = Robolectric.buildActivity(NotifySettingActivity::class.java).setup().get()
        waitFor("the settings") { fetched(again) }
        assertFalse(again.findViewById<SwitchCompat>(R.id.likeS).isChecked)
    }

    @Test
    fun linkingWechatReportsItIsUnavailable() {
        signIn("13900001301")
        val a = Robolectric.buildActivity(BindThirdActivity::class.java).setup().get()
        assertEquals("点击关联", a.textOf(R.id.bindTV))
        ShadowToast.reset()
        a.click(R.id.bindLL)
        // The WeChat link fails with a toast and leaves the label, and the user's isBindWechat
        // flag, unchanged.
        assertEquals("客户端未安装", ShadowToast.getTextOfLatestToast())
        assertEquals("点击关联", a.textOf(R.id.bindTV))
        assertFalse(Session.current!!.user.isBindWechat)
    }

    // ---------------------------------------------------------------- helpers

    private fun fetched(a: NotifySettingActivity) = a.data != null

    /**
     * Clicks log out, expects exactly one ConfirmDialog (single throws on none or several) and
     * checks its question. It then clicks confirm or cancel and idles the main looper so the work
     * that click posts runs before the caller asserts.
     */
    private fun confirm(a: SettingActivity, ok: Boolean) {
        a.click(R.id.logoutTV)
        val dialog = a.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().single()
        assertEquals("确认退出登录吗？", dialog.requireView().findViewById<TextView>(R.id.contentTV).text)
        dialog.requireView().findViewById<TextView>(if (ok) R.id.confirmTV else R.id.cancelTV).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

}
