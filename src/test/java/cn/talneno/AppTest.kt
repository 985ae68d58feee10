package cn.talneno

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View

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

    fun Activity.click(id: Int) {
        assertTrue(findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
