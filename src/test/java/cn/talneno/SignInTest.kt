package cn.talneno

import android.content.Intent
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import cn.talneno.ui.MainActivity
import cn.talneno.ui.common.SplashActivity
import cn.talneno.ui.dialog.ProtocolDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    @Test
    fun firstStartShowsTheTermsAndAgreeingGoesOn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val dialog = splash.supportFragmentManager.fragments.filterIsInstance<ProtocolDialog>().single()
        waitFor("the agreement text") { dialog.requireView().findViewById<TextView>(R.id.contentTV).text.isNotEmpty() }
        dialog.requireView().findViewById<TextView>(R.id.confirmTV).performClick()
        waitFor("the next screen") { shadowOf(splash).nextStartedActivity != null }
    }
}
