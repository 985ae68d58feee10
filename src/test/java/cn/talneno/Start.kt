package cn.talneno

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The README's start command (`mvn test -Dtest=Start`): the backend stand-in, then the app as a phone starts it —
 * the Application from the manifest, then the launcher activity from its launcher intent — and a PNG of its screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The same intent a phone's launcher sends, so the launcher activity and its extras come
        // from the manifest.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // About 2 s (50 × 40 ms) of idling and sleeping, so network replies on other threads can
        // post back to the main looper before drawing.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40) }
        val root = activity.window.decorView
        // createBitmap throws on a zero size, which a window that was never laid out would give.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // dialogs have windows of their own: drawn over the screen, centred
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<DialogFragment>()?.forEach {
            val view = it.dialog?.window?.decorView ?: return@forEach
            canvas.save()
            // Centres the dialog: with a 1080-wide screen and a 900-wide dialog the offset is
            // (1080 - 900) / 2 = 90.
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Talneno started with its backend at ${server.baseUrl}; the screen is in $file")
    }
}
