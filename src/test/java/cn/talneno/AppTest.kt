package cn.talneno

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View

import cn.talneno.core.model.User
import cn.talneno.core.store.Session
import cn.talneno.net.Net
import cn.talneno.server.TalnenoServer

import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the app's tests: the backend stand-in runs in-process and the app's domain setting points at it. */
abstract class AppTest {

    companion object {
        val server: TalnenoServer by lazy {
            TalnenoServer().start().also { System.setProperty("talneno.domain", it.baseUrl) }
        }
    }

    @Before
    fun startServer() {
        server
        // a device has an ANDROID_ID, which the app sends in its headers
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "robolectric")
    }

    /** Runs the main looper until [done] holds (network replies arrive on other threads). */
    fun waitFor(message: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $message", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Signs in through the app's own calls: an SMS code read from the server's log, then Session.open. */
    fun signIn(mobile: String): User {
        val before = server.log.size
        Net.sendCode(mobile).subscribe({}, { throw it })
        waitFor("the SMS code") { server.log.drop(before).any { it.contains("SMS to $mobile:") } }
        var user: User? = null
        Net.login(mobile, server.lastSmsCode(mobile)!!).subscribe({ r ->
            val data = r.data!!
            data.user.localToken = data.token
            Session.open(data.user)
            user = data.user
        }, { throw it })
        waitFor("the sign-in") { user != null }
        return user!!
    }

    fun Activity.click(id: Int) {
        assertTrue(findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
