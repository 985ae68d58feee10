package cn.talneno

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import cn.talneno.core.model.User
import cn.talneno.core.net.result.NetResult
import cn.talneno.core.store.Session
import cn.talneno.image.ImagePickerActivity
import cn.talneno.net.Net
import cn.talneno.server.TalnenoServer

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.Observable

import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Base of the app's tests: the backend stand-in runs in-process and the app's domain setting points at it. */
abstract class AppTest {

    companion object {
        /**
         * Started on first use and shared by every test in the same class loader.
         */
        val server: TalnenoServer by lazy { TalnenoServer().start() }
    }

    /** The screens [open] and [opened] started, closed after each test. */
    private val openedScreens = ArrayList<ActivityController<*>>()

    @Before
    fun startServer() {
        System.setProperty("talneno.domain", server.baseUrl) // each sandbox (one per graphics mode) has its own server
        // a device has an ANDROID_ID, which the app sends in its headers
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "robolectric")
    }

    /** The session is app-wide state: one left open by an earlier test is closed (GroupsTest and PostsTest close it even when none is open: their publishing tests fail after the other classes without the event that posts). */
    @Before
    fun closeLeakedSession() {
        if (Session.current != null) Session.close()
    }

    @After
    fun closeOpenedScreens() {
        // Closed in reverse order of opening. runCatching lets one screen that fails to close not
        // stop the rest or fail the test.
        openedScreens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    /** Runs the main looper until [done] holds (network replies arrive on other threads). */
    fun waitFor(message: String = "condition", done: () -> Boolean) {
        // Ten-second budget; the assert below fails once it is spent.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Posts on the main looper run before the check, so replies delivered there are seen.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $message", System.currentTimeMillis() < end)
            // About 500 rounds fit in the budget at 20 ms each, leaving other threads time to
            // reply.
            Thread.sleep(20)
        }
    }

    /** Signs in through the app's own calls: an SMS code read from the server's log, then Session.open. */
    fun signIn(mobile: String): User {
        // Only log lines written after this point count, so an earlier send to the same number is
        // not mistaken for this one.
        val before = server.log.size
        // A failed call throws instead of leaving the wait to time out.
        Net.sendCode(mobile).subscribe({}, { throw it })
        waitFor("the SMS code") { server.log.drop(before).any { it.contains("SMS to $mobile:") } }
        var user: User? = null
        Net.login(mobile, server.lastSmsCode(mobile)!!).subscribe({ r ->
            val data = r.data!!
            // The token is kept on the user; tests pass localToken to call to act as that user.
            data.user.localToken = data.token
            Session.open(data.user)
            user = data.user
        }, { throw it })
        // user is set inside the subscriber, so it is polled rather than read at once.
        waitFor("the sign-in") { user != null }
        return user!!
    }

    /** The reply's envelope of a backend call made directly as the holder of [token] (null: signed out). */
    fun call(token: String?, path: String, vararg body: Pair<String, Any?>): JsonObject =
        server.backend.call(path, token, Gson().toJsonTree(mapOf(*body)).asJsonObject, emptyMap()).second.asJsonObject

    /** Another user's token and id, signed in on the server alone (the app's session stays as it is). */
    fun tokenOf(mobile: String): Pair<String, String> {
        // These calls go straight to the backend, so the app's Session is left as it is.
        call(null, "send-sms-code", "mobile" to mobile)
        // call returns the reply directly, so the code is already logged when it is read.
        val data = call(null, "auth/verify-with-sms-code", "mobile" to mobile, "sms_code" to server.lastSmsCode(mobile)!!).getAsJsonObject("data")
        return data.get("token").asString to data.getAsJsonObject("user").get("id").asString
    }

    /** The data of an app call's reply, waiting for it. */
    fun <T> fetch(call: Observable<NetResult<T>>): T {
        var result: T? = null
        // A reply with null data never ends the wait, so only calls that return data can be
        // fetched.
        call.subscribe({ result = it.data }, { throw it })
        waitFor("the reply") { result != null }
        return result!!
    }

    /** Starts [cls] with string (or boolean) [extras]; it is closed after the test. */
    fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent()
        // Booleans stay booleans. Every other value is passed as its string, so 4 arrives as "4".
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        // Tracked before setup, so a screen that throws while starting is still closed.
        return Robolectric.buildActivity(cls, intent).also { openedScreens += it }.setup().get()
    }

    /** Starts [cls] with [intent], then makes it again as a rotation does; it is closed after the test. */
    fun <T : Activity> recreated(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent).also { openedScreens += it }.setup().recreate().get()

    /** Starts the [cls] screen this one asks for, once it does (other screens it started are passed over). */
    fun <T : Activity> Activity.opened(cls: Class<T>): T {
        var next: Intent? = null
        waitFor("${cls.simpleName} to start") {
            // Intents queued before the match are consumed and lost; those after it stay queued.
            next = generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            next != null
        }
        // Built from the captured intent, so the screen gets the extras its caller sent.
        return Robolectric.buildActivity(cls, next).also { openedScreens += it }.setup().get()
    }

    /** The [T] dialog this screen shows, once its view is made. */
    inline fun <reified T : DialogFragment> FragmentActivity.dialog(): T {
        waitFor("${T::class.java.simpleName}") { supportFragmentManager.fragments.any { it is T && it.view != null } }
        // last() picks the newest when several dialogs of that type exist.
        return supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    /** Clicks the view [id], which must take the click, and runs what it posted. */
    fun Activity.click(id: Int) {
        // performClick returns false when no click listener is set, which fails here.
        assertTrue(findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text of the TextView [id] on this screen. */
    fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

    /** The texts shown on screen within this view, in layout order. */
    fun View.texts(): List<String> = when (this) {
        is TextView -> if (isShown) listOf(text.toString()) else emptyList()
        is ViewGroup -> if (isShown) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
        else -> emptyList()
    }

    /** What a list shows once the next frame has been drawn. */
    fun RecyclerView.texts(): List<String> {
        // Moving the clock 20 ms covers a 16 ms frame, so new rows get laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The cast selects the View overload; without it this function would call itself.
        return (this as View).texts()
    }

    /** The list's row showing [text] (after the next frame). */
    fun RecyclerView.row(text: String): View {
        // Called only to run a frame; the returned texts are dropped.
        texts()
        // Throws NoSuchElementException when no laid-out row shows the text, for example one
        // scrolled off.
        return (0 until childCount).map { getChildAt(it) }.first { it.texts().contains(text) }
    }

    /** Waits until every one of [what] shows on screen (frames run as the clock moves). */
    fun View.waitShown(vararg what: String) {
        try {
            waitFor(what.joinToString()) {
                // Each round moves the clock 20 ms, so delayed posts and animations can finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                // Matches by substring: "摄影" is also found in "手机摄影".
                texts().let { t -> what.all { w -> t.any { it.contains(w) } } }
            }
        } catch (e: AssertionError) {
            // The time-out message also lists what was on screen.
            throw AssertionError("${e.message}; shown: ${texts()}")
        }
    }

    /** A black [width] x [height] PNG picture, by default in the app's cache. */
    fun png(width: Int, height: Int, name: String = "${width}x$height.png", directory: File = RuntimeEnvironment.getApplication().cacheDir): File =
        File(directory, name).also {
            // A new TYPE_INT_RGB image is all zero, hence black. An existing file of that name is
            // overwritten.
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
        }

    /** Shows or hides the soft keyboard: the visible frame shrinks by half or comes back, which KeyboardVisibilityEvent reads at the next layout. */
    fun Activity.keyboard(open: Boolean) {
        // Half the decor height when open (1920 becomes 960); full height when closed.
        shadowOf(windowManager.defaultDisplay).setHeight(window.decorView.height / (if (open) 2 else 1))
        // Global layout listeners are fired now rather than at some later layout pass.
        window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the list's ItemTouchHelper is told when one item is dragged onto another. */
    fun RecyclerView.dragCallback(): ItemTouchHelper.Callback =
        ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get((0 until itemDecorationCount).map { getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()) as ItemTouchHelper.Callback

    /** Pulls up to load the list's next page. */
    fun SmartRefreshLayout.loadMore() {
        // Read by reflection on a private field; a renamed field makes getDeclaredField throw.
        val listener = SmartRefreshLayout::class.java.getDeclaredField("mLoadMoreListener").apply { isAccessible = true }.get(this)
        (listener as OnLoadMoreListener).onLoadMore(this)
    }

    /** Pulls down to load the list again. */
    fun SmartRefreshLayout.refresh() {
        val listener = SmartRefreshLayout::class.java.getDeclaredField("mRefreshListener").apply { isAccessible = true }.get(this)
        (listener as OnRefreshListener).onRefresh(this)
    }

    /** The device's media store: two pictures in DCIM, put in place by [deviceMedia]. */
    class Media : ContentProvider() {
        /**
         * Kept in the companion, so the test and the provider instance see the same lists.
         */
        companion object {
            /** The pictures the store lists (a test may take them away) and the cursors it handed out. */
            var names = emptyList<String>()
            /**
             * Collects cursors across queries until deviceMedia clears them.
             */
            val cursors = ArrayList<Cursor>()
        }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // The files are written on the first query only and reused afterwards.
            val dir = File(context!!.cacheDir, "DCIM").apply { mkdirs() }
            // With no projection, the cursor has just the DATA column.
            val cursor = MatrixCursor(projection ?: arrayOf(MediaStore.MediaColumns.DATA))
            // selection, args and sort are ignored; every name is listed.
            names.forEachIndexed { i, name ->
                val file = File(dir, name)
                // The width is 60 + index, so each picture has its own size: 60x40, then 61x40.
                if (!file.exists()) ImageIO.write(BufferedImage(60 + i, 40, BufferedImage.TYPE_INT_RGB), "png", file)
                // Only DATA is filled; any other requested column is null.
                cursor.addRow(cursor.columnNames.map { if (it == MediaStore.MediaColumns.DATA) file.absolutePath else null }.toTypedArray())
            }
            return cursor.also { cursors += it }
        }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes change nothing; the list comes only from names.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Resets names, which a test may have changed, before registering the provider again.
     */
    fun deviceMedia() {
        Media.names = listOf("sea.png", "hill.png")
        Media.cursors.clear()
        // Registered under MediaStore.AUTHORITY, so media-store queries reach Media.
        Robolectric.buildContentProvider(Media::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
    }

    /** The picker's grid cells once the media are listed. */
    fun cells(picker: ImagePickerActivity): List<View> {
        val grid = picker.findViewById<RecyclerView>(R.id.contentRV)
        // Waits until the grid has exactly 3 children while two names are listed.
        waitFor("the media") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); grid.childCount == 3 }
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }
}
