/*
 * Robolectric tests for one-to-one chat, chat settings, the messages tab, notification lists,
 * feedback with pictures and sending a picture in chat. Most tests sign in one account and get a
 * token for a second with tokenOf. They act as that second user through call(), then check both
 * the screens and what the server kept, using chat/detail, notification/summary or server.log.
 * When a screen starts another activity, the test takes that intent from the shadow and builds the
 * new activity from it with next(), so extras pass through unchanged. The device pictures the
 * picker reads are set by deviceMedia before each test.
 */
package cn.talneno

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.talneno.core.Core
import cn.talneno.core.extensions.getTimeLong
import cn.talneno.image.ContentImagePreviewActivity
import cn.talneno.image.ImagePickerActivity
import cn.talneno.image.ImagePreviewActivity
import cn.talneno.image.PreviewItemFragment
import cn.talneno.model.Notification
import cn.talneno.ui.MainActivity
import cn.talneno.ui.im.ConversationActivity
import cn.talneno.ui.im.ConversationSettingActivity
import cn.talneno.ui.im.FeedbackActivity
import cn.talneno.ui.im.MessageFragment
import cn.talneno.ui.common.WebActivity
import cn.talneno.ui.im.NotificationListActivity

import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessagesTest : AppTest() {

    @Before
    fun setUp() {
        // The feedback test empties Media.names during its run and calls deviceMedia again
        // afterwards.
        deviceMedia()
    }

    /**
     * The conversation to open is chosen only by the uid extra.
     */
    private fun chat(uid: String) = Robolectric.buildActivity(ConversationActivity::class.java, Intent().putExtra("uid", uid)).setup().get()

    /**
     * The data object holds per-type unread counts, which callers read with get("comment") or
     * get("like"). Each call asks the server again, so it can be used inside a polling wait.
     */
    private fun unread(token: String?) = call(token, "notification/summary").getAsJsonObject("data")

    /** Starts the activity the [from] screen asked for, with its extras. */
    private fun <T : android.app.Activity> next(from: android.app.Activity, cls: Class<T>): T {
        // The nullable chain makes a missing intent fail at assertEquals with the expected class
        // name, rather than with a NullPointerException.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun chatSendsTextAndShowsRepliesInOrder() {
        val me = signIn("13600000301")
        val (token, uid) = tokenOf("13600000302")
        val conversation = chat(uid)
        // Before anything is sent, the title and the empty-state text are on screen.
        conversation.window.decorView.waitShown("用户$uid", "您还没有收到任何消息")
        val input = conversation.findViewById<EditText>(R.id.inputET)
        input.setText("在吗")
        // The send action comes from the keyboard action on the input, and there is no button
        // click.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        conversation.window.decorView.waitShown("在吗")
        assertTrue("您还没有收到任何消息" !in conversation.window.decorView.texts())
        // Reading the chat as the other user shows the server stored the message, and single()
        // also shows it stored it exactly once.
        val theirs = call(token, "chat/detail", "with_user_id" to me.id).getAsJsonObject("data").getAsJsonArray("data")
        assertEquals("在吗", theirs.single().asJsonObject.get("message").asString)

        call(token, "chat/send-message", "to_user_id" to me.id, "type" to "text", "message" to "在的")
        call(token, "chat/send-message", "to_user_id" to me.id, "type" to "text", "message" to "有事吗")
        // A fresh ConversationActivity loads the history from the server. The filter keeps the
        // three messages in view order, which must be sending order.
        val again = chat(uid).window.decorView
        again.waitShown("在吗", "在的", "有事吗")
        assertEquals(listOf("在吗", "在的", "有事吗"), again.texts().filter { it in listOf("在吗", "在的", "有事吗") })
        // Twelve hours is 12 × 3,600,000 = 43,200,000 ms. Both times must parse in the same zone
        // for the difference to come out exactly.
        assertEquals(12 * 3600_000L, getTimeLong("2026-12-11 12:00:00") - getTimeLong("2026-12-11 00:00:00")) // noon, for the time labels
    }

    @Test
    fun chatSettingsMuteAndReportTheChat() {
        val me = signIn("13600000303")
        val (token, uid) = tokenOf("13600000304")
        call(token, "chat/send-message", "to_user_id" to me.id, "type" to "text", "message" to "加个好友")
        val conversation = chat(uid)
        conversation.window.decorView.waitShown("加个好友")
        conversation.click(R.id.rightIV)
        val settings = next(conversation, ConversationSettingActivity::class.java)
        // The tap goes to the row, and the switch state is then read back from muteS.
        settings.click(R.id.muteLL)
        waitFor("muted") { settings.findViewById<android.widget.CompoundButton>(R.id.muteS).isChecked }
        // The mute flag is read from the server's meta for this user's chat with uid, not from the
        // screen.
        assertEquals(1, call(me.localToken, "chat/detail", "with_user_id" to uid).getAsJsonObject("data").getAsJsonObject("meta").get("mute").asInt)

        settings.click(R.id.reportLL)
        val report = next(settings, FeedbackActivity::class.java)
        assertEquals("举报", report.findViewById<TextView>(R.id.titleTV).text.toString())
        // The first option is chosen, and its label is expected later in the report's log line.
        report.findViewById<LinearLayout>(R.id.optionsLL).getChildAt(0).performClick()
        report.findViewById<EditText>(R.id.contentET).setText("一直发广告")
        // rightTV submits the report, and the toast confirms it went through.
        report.click(R.id.rightTV)
        waitFor("the thanks") { ShadowToast.getTextOfLatestToast() == "感谢，已收到你的反馈" }
        // The latest log line for this user's report must name the option, the chat as the thing
        // reported and the typed text. The line itself is the assertion message.
        val line = server.log.last { it.contains("report from user ${me.id}") }
        assertTrue(line, line.contains("信息骚扰") && line.contains("chat_conversation") && line.contains("一直发广告"))
    }

    @Test
    fun messagesTabShowsConversationsAndUnreadCounts() {
        val me = signIn("13600000305")
        val (token, uid) = tokenOf("13600000306")
        // The other user leaves one comment, one like and two chat messages, so each count on the
        // tab is known in advance.
        val post = call(me.localToken, "content/create", "text" to "今天的晚霞").getAsJsonObject("data").get("id").asString
        call(token, "comment/create", "content_id" to post, "detail" to "真好看")
        call(token, "like/toggle", "likeable_type" to "content", "likeable_id" to post)
        call(token, "chat/send-message", "to_user_id" to me.id, "type" to "text", "message" to "第一条")
        call(token, "chat/send-message", "to_user_id" to me.id, "type" to "text", "message" to "第二条")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        main.click(R.id.messageTab)
        val tab = main.supportFragmentManager.fragments.filterIsInstance<MessageFragment>().single().requireView()
        tab.waitShown("用户$uid", "第二条", "评论 1", "赞 1", "@我的 0")
        // Two messages were sent in the chat, so the tab is expected to show a count of 2.
        assertTrue(tab.texts().contains("2"))
    }

    @Test
    fun notificationListsAreMarkedRead() {
        val me = signIn("13600000307")
        val (token, _) = tokenOf("13600000308")
        val post = call(me.localToken, "content/create", "text" to "新买的镜头").getAsJsonObject("data").get("id").asString
        call(token, "comment/create", "content_id" to post, "detail" to "什么型号")
        call(token, "like/toggle", "likeable_type" to "content", "likeable_id" to post)
        // The comment count is checked before any list opens, so the drop to 0 below comes from
        // the click.
        assertEquals(1, unread(me.localToken).get("comment").asInt)

        // opening an item marks it read
        val comments = Robolectric.buildActivity(NotificationListActivity::class.java, Intent().putExtra("type", "comment")).setup().get()
        comments.window.decorView.waitShown("什么型号")
        val list = comments.findViewById<RecyclerView>(R.id.contentRV)
        // The first laid-out row is the comment that was just left.
        list.getChildAt(0).findViewById<View>(R.id.item).performClick()
        // Each poll idles the looper so the mark-read request from the click can go out. The count
        // is then fetched again.
        waitFor("the comment read") { shadowOf(Looper.getMainLooper()).idle(); unread(me.localToken).get("comment").asInt == 0 }

        // the whole list is marked read a second after it shows
        assertEquals(1, unread(me.localToken).get("like").asInt)
        val likes = Robolectric.buildActivity(NotificationListActivity::class.java, Intent().putExtra("type", "like")).setup().get()
        likes.window.decorView.waitShown("赞")
        // The list is marked read after a delay, so the looper clock is advanced a full second
        // before the server is asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("the likes read") { unread(me.localToken).get("like").asInt == 0 }

        // the next page follows the first
        (1..20).forEach { call(token, "comment/create", "content_id" to post, "detail" to "第${it}条") }
        // This list now holds 21 comments: the earlier one plus twenty new. The wait for 21 can
        // only pass once loadMore has added the second page.
        val all = Robolectric.buildActivity(NotificationListActivity::class.java, Intent().putExtra("type", "comment")).setup().get()
        all.window.decorView.waitShown("第20条")
        all.findViewById<SmartRefreshLayout>(R.id.refreshL).loadMore()
        waitFor("page 2") { all.data.size == 21 }

        // a post of a large id opens that very post
        Core.gson.fromJson("""{"id":"1","type":"comment","content":{"id":"16777217"}}""", Notification::class.java).navigate(all)
        // 16777217 is 2^24 + 1, the first integer a Float cannot hold, so parsing it as a Float
        // would give 16777216. The id must reach the started activity as the same string.
        assertEquals("16777217", shadowOf(all).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun anInformNotificationOpensItsLinkThroughTheRouter() {
        signIn("13600000309") // a new account gets the welcome notice
        val informs = Robolectric.buildActivity(NotificationListActivity::class.java, Intent().putExtra("type", "inform")).setup().get()
        informs.window.decorView.waitShown("欢迎来到 Talneno")
        // The first row is the welcome notice, and its link must open through the router as a
        // WebActivity with the full URL.
        informs.findViewById<RecyclerView>(R.id.contentRV).getChildAt(0).findViewById<View>(R.id.item).performClick()
        val web = shadowOf(informs).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component?.className)
        assertEquals("${server.baseUrl}pages/pact", web.getStringExtra("url"))
    }

    @Test
    fun feedbackSendsPicturesPickedAndPreviewedFromTheDevice() {
        val me = signIn("13600000309")
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        assertEquals("意见反馈", feedback.findViewById<TextView>(R.id.titleTV).text.toString())
        val images = feedback.findViewById<RecyclerView>(R.id.imagesRV)
        // Each poll advances the looper 20 ms until the grid has three children. Child 1 is the
        // one tapped to open the picker.
        waitFor("the add cell") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); images.childCount == 3 }
        images.getChildAt(1).findViewById<View>(R.id.item).performClick()
        // The controller is kept so the test can pause and resume the picker itself, which next()
        // would not allow.
        val pickerRun = Robolectric.buildActivity(ImagePickerActivity::class.java, shadowOf(feedback).nextStartedActivity).setup()
        val picker = pickerRun.get()
        // a folder chosen, then its pictures deleted while the picker is in the background
        cells(picker)
        // The title opens the folder list, and the row labelled DCIM(2) picks that folder.
        picker.click(R.id.titleTV)
        picker.findViewById<RecyclerView>(R.id.folderRV).row("DCIM(2)").performClick()
        // With every picture gone, a pause and resume makes the picker reload. It must fall back
        // to the all-pictures title.
        Media.names = emptyList()
        pickerRun.pause().resume()
        waitFor("all pictures shown") { picker.textOf(R.id.titleTV) == "全部" }
        // The pictures are restored, and a second pause and resume reloads them into the grid.
        deviceMedia()
        pickerRun.pause().resume()
        val cells = cells(picker)
        // Every cursor the media store handed out must be closed after the reloads.
        waitFor("the media store's cursors closed") { Media.cursors.all { it.isClosed } }
        // Cell 0 shows the camera icon, so the pictures start at cell 1, and that is why cells 1
        // and 2 are tapped.
        assertEquals(View.VISIBLE, cells[0].findViewById<View>(R.id.cameraIV).visibility)
        cells[1].findViewById<View>(R.id.contentIV).performClick()
        cells[2].findViewById<View>(R.id.contentIV).performClick()
        assertEquals("2", picker.findViewById<TextView>(R.id.continueCountTV).text.toString())
        picker.click(R.id.previewTV)
        val preview = next(picker, ImagePreviewActivity::class.java)
        assertEquals(2, preview.images.size)
        // the first thumbnail dragged past the second: the check still goes to the picture shown
        val strip = preview.findViewById<RecyclerView>(R.id.selectedRecyclerView)
        // onMove is called directly on the strip's drag callback, swapping positions 0 and 1
        // without any touch.
        strip.dragCallback().onMove(strip, strip.findViewHolderForAdapterPosition(0)!!, strip.findViewHolderForAdapterPosition(1)!!)
        // The check on the picture shown is toggled. The visible page is taken to be the fragment
        // whose menu is visible, and after the toggle its url must be the only unchecked path.
        preview.click(R.id.rightIV)
        val shown = preview.supportFragmentManager.fragments.filterIsInstance<PreviewItemFragment>().single { it.isMenuVisible }
        assertEquals(listOf(shown.requireArguments().getString("url")), preview.images.filter { !it.isChecked }.map { it.path })
        // A second tap checks it again, so both pictures stay selected.
        preview.click(R.id.rightIV)
        // back from the preview: the picker keeps both pictures
        pickerRun.pause()
        preview.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        pickerRun.resume()
        picker.click(R.id.previewTV)
        val again = next(picker, ImagePreviewActivity::class.java)
        assertEquals(2, again.images.size)
        // Continue must finish the picker and pass both pictures on to the feedback screen.
        again.click(R.id.continueTV)
        assertTrue(picker.isFinishing)
        waitFor("two pictures") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); feedback.images.size == 2 }

        feedback.findViewById<LinearLayout>(R.id.optionsLL).getChildAt(0).performClick()
        feedback.findViewById<EditText>(R.id.contentET).setText("希望能按时间排序")
        feedback.findViewById<EditText>(R.id.contentET).performClick() // placing the cursor sends nothing
        // Twenty-five rounds of idling plus 40 ms of sleep come to about one second.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40) } // a second for anything it would send
        assertTrue(server.log.none { it.contains("report from user ${me.id}") })
        feedback.click(R.id.rightTV)
        waitFor("the thanks") { ShadowToast.getTextOfLatestToast() == "感谢，已收到你的反馈" }
        val line = server.log.last { it.contains("report from user ${me.id}") }
        // Exactly two uploaded image paths must match in the report line. Each is a number
        // followed by width 60 or 61 and height 40.
        assertEquals(line, 2, Regex("images/\\d+_w6[01]_h40\\.png").findAll(line).count())
    }

    @Test
    fun aPickedPictureIsSentInChatAndOpensInTheViewerToSave() {
        val me = signIn("13600000310")
        val (token, uid) = tokenOf("13600000311")
        val conversation = chat(uid)
        conversation.window.decorView.waitShown("用户$uid")
        conversation.click(R.id.inputImageIV)
        val picker = next(conversation, ImagePickerActivity::class.java)
        // Picking one picture in chat finishes the picker straight away, with no continue step.
        cells(picker)[1].findViewById<View>(R.id.contentIV).performClick()
        assertTrue(picker.isFinishing)
        // The lambda fetches the chat again each time it is called, so the wait sees new messages.
        val sent = { call(token, "chat/detail", "with_user_id" to me.id).getAsJsonObject("data").getAsJsonArray("data") }
        waitFor("the picture sent") { sent().size() == 1 }
        assertEquals("image", sent()[0].asJsonObject.get("type").asString)

        val list = conversation.findViewById<RecyclerView>(R.id.contentRV)
        // The wait ends once some row has a picture view. single() below then requires exactly one
        // such row.
        waitFor("the picture shown") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            (0 until list.childCount).any { list.getChildAt(it).findViewById<View>(R.id.contentIV) != null }
        }
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.contentIV) }.single().performClick()
        val viewer = next(conversation, ContentImagePreviewActivity::class.java)
        // The viewer opens on the only picture, showing position 1 of 1.
        assertEquals("1 / 1", viewer.findViewById<TextView>(R.id.indicatorTV).text.toString())
        viewer.click(R.id.saveTV)
        // Each poll advances the looper 50 ms until the saved toast appears.
        waitFor("the picture saved") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); ShadowToast.getTextOfLatestToast() == "图片已保存到相册" }
    }
}
