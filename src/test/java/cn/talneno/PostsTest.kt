/*
 * Robolectric tests drive the post screens end to end against the test server: publishing images
 * or a video into a topic, picking a place, reading a post with its comments and reply threads,
 * liking, mentioning, deleting, forwarding, following, sharing, and the poster with its QR code.
 * Each test signs in where it needs a user, opens activities, clicks views and waits for text to
 * appear. It then checks the result with server calls made with that user's token, or with none.
 * Before each test, the reset closes any session and clears the shared editing draft. That way, a
 * publish flow never starts from another test's picked images.
 */
package cn.talneno

import android.Manifest
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.talneno.bus.ImagePickEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.friendlyErrorMessage
import cn.talneno.core.store.Session
import cn.talneno.core.widget.ProgressRequestBody
import cn.talneno.image.entity.LocalMedia
import cn.talneno.model.Comment
import cn.talneno.model.ContentEditing
import cn.talneno.ui.content.ContentDetailActivity
import cn.talneno.ui.content.ForwardActivity
import cn.talneno.ui.content.LocationActivity
import cn.talneno.ui.content.PublishImageActivity
import cn.talneno.ui.content.ShareActivity
import cn.talneno.ui.content.SimpleSnapshotActivity
import cn.talneno.ui.content.comment.CommentActivity
import cn.talneno.ui.dialog.ConfirmDialog
import cn.talneno.ui.dialog.EditDialog
import cn.talneno.ui.dialog.ShareDialog
import cn.talneno.ui.group.TopicDetailActivity
import cn.talneno.ui.usercenter.ChooseUserActivity
import cn.talneno.ui.usercenter.SearchDataFragment
import cn.talneno.net.Net

import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // every row of a post's page laid out
class PostsTest : AppTest() {

    /**
     * A new JUnit temporary folder is created before each test and deleted after it; it holds the
     * picked PNGs, the text file and the video clip.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun reset() {
        Session.close() // even with no session open: the event it posts is needed here (see AppTest.closeLeakedSession)
        // The editing draft is shared across the publish screens, so the later waits on
        // images.size count only what the current test picked.
        AppShare.editingContent.value = null
    }

    @Test
    fun publishingImagesIntoATopicUploadsThemInOrderThenEditingRemovesOne() {
        val me = signIn("13700000201")
        val topic = open(TopicDetailActivity::class.java, "id" to "1")
        waitFor("the topic") { topic.textOf(R.id.tNameTV) == "手机摄影" }
        topic.click(R.id.createTV)
        val publish = topic.opened(PublishImageActivity::class.java)
        assertEquals("手机摄影", publish.textOf(R.id.topicTV))
        assertEquals("摄影", publish.textOf(R.id.groupTV))
        // The three PNGs are 30x20, 20x30 and 25x25 pixels, so every stored file name differs; the
        // size suffixes checked after publishing show which upload is which.
        val picked = listOf(png(30, 20, directory = tmp.root), png(20, 30, directory = tmp.root), png(25, 25, directory = tmp.root)).mapIndexed { i, f -> LocalMedia(f.path, i.toLong()) }
        // The pick reaches the publish screen through the bus under the tag "publish_image"; the
        // wait below shows the draft then holds all three.
        RxBus.defaultBus.post(ImagePickEvent("publish_image", picked))
        waitFor("the picked images") { AppShare.editingContent.value!!.images.size == 3 }
        val images = publish.findViewById<RecyclerView>(R.id.imagesRV).also { it.texts() }
        // Item 1 is moved onto position 0's holder, the slot before the first.
        images.dragCallback().onMove(images, images.findViewHolderForAdapterPosition(1)!!, images.findViewHolderForAdapterPosition(0)!!) // onto the space before the first
        // After that move, the draft's image order still equals the picked order; the upload-order
        // check after publishing relies on this.
        assertEquals(picked.map { it.path }, AppShare.editingContent.value!!.images.map { it.path })
        // A ProgressRequestBody built on the first file reports multipart/form-data, the content
        // type each image upload carries.
        assertEquals("multipart/form-data", ProgressRequestBody(File(picked[0].path), {}).contentType().toString()) // how each goes up
        publish.findViewById<EditText>(R.id.contentET).setText("江边的晚霞")
        // Before any post exists, the button shows the publish label rather than an edit label.
        assertEquals("发布", publish.textOf(R.id.publishTV))

        // a place near where the phone is, found by searching
        val app = RuntimeEnvironment.getApplication()
        // Location permission and a last-known GPS fix are planted before the place picker opens,
        // so the nearby list has a position to start from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.6580; longitude = 104.0660 })
        publish.click(R.id.locationLL)
        val places = publish.opened(LocationActivity::class.java)
        val nearby = places.findViewById<RecyclerView>(R.id.contentRV)
        // Rows come in a fixed order: index 0 is the no-location choice, index 1 the city, then
        // places; the next assertion pins the nearest one at index 2.
        nearby.waitShown("不显示位置", "成都市", "天府广场", "春熙路")
        assertEquals("天府广场", nearby.texts()[2]) // nearest first, after the city
        places.findViewById<EditText>(R.id.searchET).setText("宽窄")
        // Search results replace the nearby list rather than extend it, so the wait needs the
        // match present and the earlier nearby place gone.
        waitFor("the search") { nearby.texts().let { "宽窄巷子" in it && "天府广场" !in it } }
        nearby.row("宽窄巷子").performClick()
        // Picking a row finishes the picker at once, while the chosen name reaches the publish
        // screen later, hence the wait that follows.
        assertTrue(places.isFinishing)
        waitFor("the place") { publish.textOf(R.id.locationTV) == "宽窄巷子" }

        publish.click(R.id.publishTV)
        // Publishing opens the detail screen of the new post; its id then keys a content/brief
        // call made as the author.
        val detail = publish.opened(ContentDetailActivity::class.java)
        val post = call(me.localToken, "content/brief", "id" to detail.id)["data"].asJsonObject
        assertEquals("江边的晚霞", post["text"].asString)
        assertEquals("摄影", post["group"].asJsonObject["name"].asString)
        assertEquals("手机摄影", post["topic"].asJsonObject["name"].asString)
        assertEquals("宽窄巷子", post["location"].asJsonObject["name"].asString)
        val files = post["images"].asJsonArray.map { it.asJsonObject["file"].asString }
        // Each stored name is cut after its first underscore and given one back, so only size and
        // order are compared; for example, "images/17_w30_h20.png" becomes "_w30_h20.png".
        assertEquals(listOf("_w30_h20.png", "_w20_h30.png", "_w25_h25.png"), files.map { it.substringAfter('_').let { s -> "_$s" } })
        assertTrue(files.all { it.startsWith("images/") }) // uploaded before the post was created

        waitFor("the post") { detail.textOf(R.id.nameTV) == me.name }
        assertEquals("宽窄巷子", detail.textOf(R.id.locationTV))
        // The edit sheet's edit action reopens the publish screen, loaded with this post's text
        // and images.
        detail.click(R.id.editTV)
        detail.dialog<EditDialog>().requireView().findViewById<View>(R.id.editTV).performClick()
        val edit = detail.opened(PublishImageActivity::class.java)
        assertEquals("江边的晚霞", edit.textOf(R.id.contentET))
        edit.findViewById<EditText>(R.id.contentET).setText("江边的晚霞，第二天又去了")
        // the second picture removed: only that one goes
        edit.findViewById<RecyclerView>(R.id.imagesRV).also { it.texts() }.getChildAt(2).findViewById<View>(R.id.item).performClick()
        // Confirming removes the picture from the shared draft, which the wait then counts as two.
        edit.dialog<ConfirmDialog>().requireView().findViewById<View>(R.id.confirmTV).performClick()
        waitFor("the picture removed") { AppShare.editingContent.value!!.images.size == 2 }
        edit.click(R.id.publishTV)
        // The saved edit is read with a null token, polling content/brief until the new text
        // appears.
        waitFor("the edit saved") { call(null, "content/brief", "id" to detail.id)["data"].asJsonObject["text"].asString == "江边的晚霞，第二天又去了" }
        // The first and third images keep the stored names they had before the edit, so only the
        // second changed.
        assertEquals(listOf(files[0], files[2]), call(null, "content/brief", "id" to detail.id)["data"].asJsonObject["images"].asJsonArray.map { it.asJsonObject["file"].asString })
        // The old detail screen finishes after the edit is saved, which may happen after the
        // server call returns, so it is waited for.
        waitFor("the old detail closed") { detail.isFinishing }
    }

    @Test
    fun choosingAPlaceWithNoLocationSaysLocatingFailed() {
        // A blank draft is enough to open the picker; this test grants no location permission and
        // plants no fix, so locating fails with the toast.
        AppShare.editingContent.value = ContentEditing()
        open(LocationActivity::class.java)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "定位失败，请检查定位权限" }
    }

    @Test
    fun anImageThatFailsToUploadPublishesNothing() {
        val me = signIn("13700000211")
        // A plain text file is picked as an image alongside one real PNG, giving a two-item pick
        // whose second item cannot be uploaded.
        val notImage = tmp.newFile("note.txt").apply { writeText("not an image") }
        open(TopicDetailActivity::class.java, "id" to "1").also { waitFor("the topic") { it.textOf(R.id.tNameTV) == "手机摄影" } }.click(R.id.createTV)
        val publish = open(PublishImageActivity::class.java)
        RxBus.defaultBus.post(ImagePickEvent("publish_image", listOf(LocalMedia(png(10, 10, directory = tmp.root).path, 1), LocalMedia(notImage.path, 2))))
        waitFor("the picked images") { AppShare.editingContent.value!!.images.size == 2 }
        publish.click(R.id.publishTV)
        // The format toast, an empty list of the user's posts and the screen staying open together
        // show that one failed upload stops the whole publish.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "不支持的图片格式" }
        assertEquals(0, call(null, "user/contents", "user_id" to me.id)["data"].asJsonObject["data"].asJsonArray.size())
        assertFalse(publish.isFinishing)
    }

    @Test
    fun publishingAVideoUploadsItFirst() {
        val me = signIn("13700000215")
        open(TopicDetailActivity::class.java, "id" to "1").also { waitFor("the topic") { it.textOf(R.id.tNameTV) == "手机摄影" } }.click(R.id.createTV)
        val publish = open(PublishImageActivity::class.java)
        // A 2048-byte file of zeros named .mp4 is enough for the draft to fill its video field, as
        // the next wait shows.
        val clip = tmp.newFile("clip.mp4").apply { writeBytes(ByteArray(2048)) } // its container names no bitrate
        RxBus.defaultBus.post(ImagePickEvent("publish_image", listOf(LocalMedia(clip.path, 1))))
        waitFor("the picked video") { AppShare.editingContent.value!!.video != null }
        publish.click(R.id.publishTV)
        // This is a lambda, so each poll queries the user's posts afresh.
        val posts = { call(null, "user/contents", "user_id" to me.id)["data"].asJsonObject["data"].asJsonArray }
        waitFor("the post") { posts().size() == 1 }
        // The stored video path must be "videos/", then digits only, then ".mp4".
        assertTrue(posts()[0].asJsonObject["video"].asJsonObject["file"].asString.matches(Regex("videos/\\d+\\.mp4")))
    }

    @Test
    fun readingAPostShowsItsTextCommentsAndReplies() {
        // Post 1 has pictures and comments with a reply, while post 3, opened below, has no
        // pictures.
        val screen = open(ContentDetailActivity::class.java, "id" to "1")
        val list = screen.findViewById<RecyclerView>(R.id.contentRV)
        waitFor("the comments") { list.texts().contains("颜色好舒服！") }
        assertEquals("小林", screen.textOf(R.id.nameTV))
        assertTrue(list.texts().contains("傍晚的江边，用手机随手拍的，没有修图。"))
        // A reply is shown inside its parent comment's row, so the reply text is looked up within
        // that row.
        assertTrue(list.row("颜色好舒服！").texts().contains("@小林：谢谢～"))
        assertTrue(screen.findViewById<View>(R.id.imageDisplayV).isShown)

        // a post without pictures has no picture area
        val plain = open(ContentDetailActivity::class.java, "id" to "3")
        // The wait for text comes first, so the picture-area check runs on a loaded post, not an
        // empty screen.
        plain.findViewById<RecyclerView>(R.id.contentRV).waitShown("今年读过最好的书是《平凡的世界》")
        assertFalse(plain.findViewById<View>(R.id.imageDisplayV).isShown)
    }

    @Test
    fun aReplyThreadShowsTheCommentAndItsReplies() {
        val post = open(ContentDetailActivity::class.java, "id" to "1")
        val list = post.findViewById<RecyclerView>(R.id.contentRV)
        waitFor("the comments") { list.texts().contains("颜色好舒服！") }
        list.row("颜色好舒服！").findViewById<View>(R.id.commentLayout).performClick()
        val thread = post.opened(CommentActivity::class.java)
        // The thread opens on the id of the clicked comment.
        assertEquals("1", thread.commentId)
        thread.findViewById<View>(android.R.id.content).waitShown("颜色好舒服！", "谢谢～")
        // The Comment items in thread.data are the replies alone; the parent shown above them is
        // not among them.
        assertEquals(listOf("谢谢～"), thread.data.filterIsInstance<Comment>().map { it.detail })
        assertEquals("全部回复", thread.textOf(R.id.titleTV))
        assertEquals("阿杰", thread.textOf(R.id.nameTV))
    }

    @Test
    fun likingAndUnlikingAPostAndAComment() {
        val me = signIn("13700000202")
        val screen = open(ContentDetailActivity::class.java, "id" to "1")
        val list = screen.findViewById<RecyclerView>(R.id.contentRV)
        waitFor("the comments") { list.texts().contains("颜色好舒服！") }
        // The like count is read before clicking, so the checks hold whatever the seeded count is:
        // a like must add one and select the view, and an unlike must restore both.
        val likes = screen.textOf(R.id.commentLikeTV).toInt()
        screen.click(R.id.commentLikeTV)
        waitFor("the like") { screen.textOf(R.id.commentLikeTV) == "${likes + 1}" && screen.findViewById<View>(R.id.commentLikeTV).isSelected }
        assertTrue(call(me.localToken, "content/brief", "id" to "1")["data"].asJsonObject["is_liked"].asBoolean)
        screen.click(R.id.commentLikeTV)
        waitFor("the unlike") { screen.textOf(R.id.commentLikeTV) == "$likes" && !screen.findViewById<View>(R.id.commentLikeTV).isSelected }
        assertFalse(call(me.localToken, "content/brief", "id" to "1")["data"].asJsonObject["is_liked"].asBoolean)

        list.row("颜色好舒服！").findViewById<View>(R.id.likeTV).performClick()
        // The comment's count goes from 1 to 2 and back, and comment/detail agrees on is_liked
        // each time.
        waitFor("the comment liked") { list.row("颜色好舒服！").findViewById<TextView>(R.id.likeTV).text == "2" }
        assertTrue(call(me.localToken, "comment/detail", "id" to "1")["data"].asJsonObject["is_liked"].asBoolean)
        list.row("颜色好舒服！").findViewById<View>(R.id.likeTV).performClick()
        waitFor("the comment unliked") { list.row("颜色好舒服！").findViewById<TextView>(R.id.likeTV).text == "1" }
        assertFalse(call(me.localToken, "comment/detail", "id" to "1")["data"].asJsonObject["is_liked"].asBoolean)
    }

    @Test
    fun commentingWithAMentionAndReplying() {
        val me = signIn("13700000203")
        // Following user 3 first is what puts that user in the mention chooser, which lists the
        // people the signed-in user follows.
        call(me.localToken, "user/follow", "user_id" to "3")
        val screen = open(ContentDetailActivity::class.java, "id" to "4")
        val list = screen.findViewById<RecyclerView>(R.id.contentRV)
        val input = screen.findViewById<EditText>(R.id.commentET)
        waitFor("the post") { screen.textOf(R.id.nameTV) == "小林" }
        screen.keyboard(true)
        mentionBookworm(screen, input, "")
        val again = recreated(ChooseUserActivity::class.java) // turned: one list
        // After recreation, the restored chooser holds exactly one SearchDataFragment.
        assertEquals(1, again.supportFragmentManager.fragments.filterIsInstance<SearchDataFragment>().size)
        input.append("这道菜你也会做吗")
        screen.click(R.id.commentSendTV)
        waitFor("the comment") { list.texts().contains("@书虫 这道菜你也会做吗") }
        // The keyboard is cycled so that the empty-input check runs after the input has been shown
        // again.
        screen.keyboard(false)
        screen.keyboard(true)
        assertEquals("", input.text.toString()) // what was sent is no draft
        screen.keyboard(false)
        // single() fails unless exactly one comment on post 4 is by this user.
        val mine = comments("4", me.localToken).single { it["user"].asJsonObject["id"].asString == me.id }
        // The stored text carries the picked user's id in brackets after the name, while the list
        // shows "@书虫" without it.
        assertEquals("@书虫[3] 这道菜你也会做吗", mine["detail"].asString)
        // Only the mention is a clickable span; the rest of the comment text is plain.
        assertEquals(listOf("@书虫"), links(list.row("@书虫 这道菜你也会做吗").findViewById(R.id.commentTV)))

        // a mention in a reply keeps the reply's text and whom it answers
        list.row("@书虫 这道菜你也会做吗").findViewById<View>(R.id.replyFL).performClick()
        screen.keyboard(true)
        mentionBookworm(screen, input, "补充：少放糖 ")
        screen.click(R.id.commentSendTV)
        // The reply is shown in the parent's row as "@" plus the replier's name and a full-width
        // colon, then the text with the mention unbracketed.
        waitFor("the reply") { list.row("@书虫 这道菜你也会做吗").texts().contains("@${me.name}：补充：少放糖 @书虫") }
        // Passing the first comment's id as the parent lists its replies only; the stored reply
        // keeps the typed prefix before the bracketed mention.
        assertEquals(listOf("补充：少放糖 @书虫[3]"), comments("4", me.localToken, mine["id"].asString).map { it["detail"].asString })
    }

    @Test
    fun replyingOnTheCommentsPageWithAMention() {
        val me = signIn("13700000214")
        call(me.localToken, "user/follow", "user_id" to "3")
        // The post and its first comment are made through the API, so the comments page opens on
        // known data.
        val post = call(me.localToken, "content/create", "text" to "周末去哪")["data"].asJsonObject["id"].asString
        val first = call(me.localToken, "comment/create", "content_id" to post, "detail" to "爬山")["data"].asJsonObject["id"].asString
        val page = open(CommentActivity::class.java, "id" to post)
        val list = page.findViewById<RecyclerView>(R.id.contentRV)
        val input = page.findViewById<EditText>(R.id.commentET)
        list.waitShown("爬山")
        // On this page, clicking the comment row itself sets the reply target, as the check
        // against the first comment's replies shows.
        list.row("爬山").findViewById<View>(R.id.itemLL).performClick()
        page.keyboard(true)
        mentionBookworm(page, input, "同去 ")
        page.click(R.id.commentSendTV)
        // Replies are polled without a token until one has the prefix followed by the bracketed
        // mention.
        waitFor("the reply") { comments(post, null, first).any { it["detail"].asString == "同去 @书虫[3]" } }
        page.keyboard(false)
        // Clicking the same row again after sending reopens the input for that comment.
        list.row("爬山").findViewById<View>(R.id.itemLL).performClick()
        page.keyboard(true)
        assertEquals("", input.text.toString()) // what was sent is no draft
    }

    @Test
    fun aMentionLinksOnlyThePickedName() {
        val me = signIn("13700000213")
        // The raw text holds a bare "@路人" and a bracketed "@书虫[3]"; only the form with an id
        // becomes a link.
        call(me.localToken, "comment/create", "content_id" to "2", "detail" to "@路人 和 @书虫[3] 都来看看")
        val screen = open(ContentDetailActivity::class.java, "id" to "2")
        val list = screen.findViewById<RecyclerView>(R.id.contentRV)
        // The list strips the bracketed id, showing both names in the same plain form.
        waitFor("the comment") { list.texts().contains("@路人 和 @书虫 都来看看") }
        assertEquals(listOf("@书虫"), links(list.row("@路人 和 @书虫 都来看看").findViewById(R.id.commentTV)))
    }

    @Test
    fun deletingMyCommentButNotSomeoneElses() {
        val other = signIn("13700000204")
        val theirs = call(other.localToken, "comment/create", "content_id" to "5", "detail" to "别人的评论")["data"].asJsonObject["id"].asString
        // Signing in as the second user leaves the app session on "me", who owns only the second
        // comment.
        val me = signIn("13700000205")
        val mine = call(me.localToken, "comment/create", "content_id" to "5", "detail" to "我的评论")["data"].asJsonObject["id"].asString
        val screen = open(ContentDetailActivity::class.java, "id" to "5")
        val list = screen.findViewById<RecyclerView>(R.id.contentRV)
        waitFor("the comments") { list.texts().containsAll(listOf("别人的评论", "我的评论")) }
        // The delete icon is hidden on another user's comment.
        assertEquals(View.GONE, list.row("别人的评论").findViewById<View>(R.id.deleteIV).visibility)

        list.row("我的评论").findViewById<View>(R.id.deleteIV).performClick()
        screen.dialog<ConfirmDialog>().requireView().findViewById<View>(R.id.confirmTV).performClick()
        waitFor("the comment gone") { !list.texts().contains("我的评论") }
        // After deletion, comment/detail returns JSON null as its data.
        assertTrue(call(me.localToken, "comment/detail", "id" to mine)["data"].isJsonNull)

        var refused: Throwable? = null
        // Net.deleteComment is called directly, bypassing the hidden icon, to check that the
        // server itself refuses the deletion.
        Net.deleteComment(theirs).subscribe({}, { refused = it })
        waitFor("the refusal") { refused != null }
        // friendlyErrorMessage turns the refusal into the text compared here.
        assertEquals("只能删除自己的评论", refused.friendlyErrorMessage)
        // The other user's comment is still there afterwards.
        assertFalse(call(me.localToken, "comment/detail", "id" to theirs)["data"].isJsonNull)
    }

    @Test
    fun deletingMyPost() {
        val me = signIn("13700000206")
        val id = call(me.localToken, "content/create", "text" to "马上删掉", "group_id" to "2")["data"].asJsonObject["id"].asString
        val screen = open(ContentDetailActivity::class.java, "id" to id)
        // The edit icon showing is the sign that the author's own post has loaded.
        waitFor("the post") { screen.findViewById<View>(R.id.editTV).visibility == View.VISIBLE }
        screen.click(R.id.editTV)
        // Delete sits in the edit sheet and needs a confirmation; once deleted, the detail screen
        // finishes.
        screen.dialog<EditDialog>().requireView().findViewById<View>(R.id.deleteTV).performClick()
        screen.dialog<ConfirmDialog>().requireView().findViewById<View>(R.id.confirmTV).performClick()
        waitFor("the post deleted") { screen.isFinishing }
        assertTrue(call(null, "content/brief", "id" to id)["data"].isJsonNull)
    }

    @Test
    fun forwardingAPostWithACommentOnIt() {
        val me = signIn("13700000207")
        val post = open(ContentDetailActivity::class.java, "id" to "2")
        waitFor("the post") { post.textOf(R.id.nameTV) == "阿杰" }
        post.click(R.id.shareIV)
        post.dialog<ShareDialog>().requireView().findViewById<View>(R.id.forwardTV).performClick()
        val forward = post.opened(ForwardActivity::class.java)
        forward.findViewById<EditText>(R.id.contentET).setText("周末也想去")
        // Publishing opens the detail screen of the new forward.
        forward.click(R.id.publishTV)
        val shown = forward.opened(ContentDetailActivity::class.java)
        assertTrue(forward.isFinishing) // closed once published, without asking
        val made = call(null, "content/brief", "id" to shown.id)["data"].asJsonObject
        assertEquals("周末也想去", made["text"].asString)
        // The forward records post 2 as its root_content.
        assertEquals("2", made["root_content"].asJsonObject["id"].asString)
        // Forwarding with text also adds that text as this user's comment on post 2.
        assertTrue(comments("2", null).any { it["user"].asJsonObject["id"].asString == me.id && it["detail"].asString == "周末也想去" })
    }

    @Test
    fun followingAndUnfollowingTheAuthor() {
        val me = signIn("13700000208")
        val screen = open(ContentDetailActivity::class.java, "id" to "3")
        val follow = screen.findViewById<View>(R.id.followIV)
        // The follow icon is waited on along with the author's name, because it becomes visible on
        // its own timing.
        waitFor("the post") { screen.textOf(R.id.nameTV) == "书虫" && follow.visibility == View.VISIBLE }
        screen.click(R.id.followIV)
        waitFor("following") { follow.isSelected }
        assertTrue(call(me.localToken, "user/detail", "id" to "3")["data"].asJsonObject["is_followed"].asBoolean)
        screen.click(R.id.followIV)
        // Unfollowing asks for confirmation; following, above, did not.
        screen.dialog<ConfirmDialog>().requireView().findViewById<View>(R.id.confirmTV).performClick()
        waitFor("not following") { !follow.isSelected }
        assertFalse(call(me.localToken, "user/detail", "id" to "3")["data"].asJsonObject["is_followed"].asBoolean)
    }

    @Test
    fun sharingAPostToWeChatSaysItIsNotInstalled() {
        // The id is one for which no post is expected to load.
        val unloaded = open(ContentDetailActivity::class.java, "id" to "999999")
        unloaded.click(R.id.shareIV) // nothing to share yet
        assertTrue(unloaded.supportFragmentManager.fragments.none { it is ShareDialog })

        val screen = open(ContentDetailActivity::class.java, "id" to "3")
        waitFor("the post") { screen.textOf(R.id.nameTV) == "书虫" }
        screen.click(R.id.shareIV)
        val sheet = screen.dialog<ShareDialog>()
        // For a loaded post, the share sheet offers the snapshot action.
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.snapshotTV).visibility)
        sheet.requireView().findViewById<View>(R.id.friendsTV).performClick()
        // Without the messaging app installed, the friends action answers with a toast and then
        // closes the sheet.
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "您没有安装微信" }
        waitFor("the sheet closed") { screen.supportFragmentManager.fragments.none { it is ShareDialog } }
    }

    @Test
    fun thePosterCarriesTheQrCodeAndIsSaved() {
        signIn("13700000209")
        // Storage permission is granted so that saving the poster can write its image.
        grantStorage()
        val screen = open(ContentDetailActivity::class.java, "id" to "3")
        waitFor("the post") { screen.textOf(R.id.nameTV) == "书虫" }
        screen.click(R.id.shareIV)
        screen.dialog<ShareDialog>().requireView().findViewById<View>(R.id.snapshotTV).performClick()
        val poster = screen.opened(SimpleSnapshotActivity::class.java)
        assertEquals("书虫", poster.textOf(R.id.nameTV))
        // The QR code decodes to the server's base URL plus "c/" and the post id.
        assertEquals("${server.baseUrl}c/3", qr(poster))
        poster.click(R.id.saveTV)
        waitFor("the poster saved") { ShadowToast.getTextOfLatestToast() == "海报已保存到相册" }
        // The poster is saved as "<id>_snapshot.jpg" in the session's image directory; a nonzero
        // length shows bytes were written.
        assertTrue(File(Session.current!!.io.globleImageDir, "3_snapshot.jpg").length() > 0)
    }

    @Test
    fun theShareSheetAfterPublishingShowsThePosterAndShares() {
        val me = signIn("13700000210")
        grantStorage()
        val id = call(me.localToken, "content/create", "text" to "刚发的", "group_id" to "3")["data"].asJsonObject["id"].asString
        // Passing "share" as true makes the detail screen open ShareActivity straight away.
        val detail = open(ContentDetailActivity::class.java, "id" to id, "share" to true)
        val sheet = detail.opened(ShareActivity::class.java)
        assertEquals(me.name, sheet.textOf(R.id.nameTV))
        assertEquals("刚发的", sheet.textOf(R.id.contentTV))
        // The sheet's QR code points at "c/" plus the new post's id under the server's base URL.
        assertEquals("${server.baseUrl}c/$id", qr(sheet))
        sheet.click(R.id.circleTV)
        // The circle action gets the same not-installed answer and also finishes the sheet.
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "您没有安装微信" && sheet.isFinishing }
        // The snapshot file is written even though sharing fails.
        assertTrue(File(Session.current!!.io.globleImageDir, "${id}_snapshot.jpg").length() > 0)
    }

    @Test
    fun commentsPageThroughBothScreens() {
        val me = signIn("13700000212")
        val id = call(me.localToken, "content/create", "text" to "评论很多", "group_id" to "3")["data"].asJsonObject["id"].asString
        (1..25).forEach { call(me.localToken, "comment/create", "content_id" to id, "detail" to "第${it}条") }
        // The expected texts are listed newest first, but both checks sort before comparing, so
        // only the set of texts counts, not the display order.
        val all = (25 downTo 1).map { "第${it}条" }

        val thread = open(CommentActivity::class.java, "id" to id)
        waitFor("page 1") { thread.data.filterIsInstance<Comment>().size == 20 }
        thread.findViewById<SmartRefreshLayout>(R.id.refreshL).loadMore()
        waitFor("page 2") { thread.data.filterIsInstance<Comment>().size == 25 }
        assertEquals(all.sorted(), thread.data.filterIsInstance<Comment>().map { it.detail!! }.sorted())

        val detail = open(ContentDetailActivity::class.java, "id" to id)
        // The detail screen pages its comments the same way, 20 then 25.
        waitFor("page 1") { detail.comments.size == 20 }
        detail.findViewById<SmartRefreshLayout>(R.id.refreshL).loadMore()
        waitFor("page 2") { detail.comments.size == 25 }
        assertEquals(all.sorted(), detail.comments.map { it.detail!! }.sorted())
    }

    // ---------------------------------------------------------------- helpers

    /** [text] then "@" typed: the keyboard hides and the people I follow open; 书虫 is picked and the keyboard shows the mention. */
    private fun mentionBookworm(screen: Activity, input: EditText, text: String) {
        // setText then append makes the "@" arrive as a character typed after the text, which is
        // what opens the chooser.
        input.setText(text)
        input.append("@")
        val choose = screen.opened(ChooseUserActivity::class.java)
        // The keyboard stays hidden while the chooser is on top, and is shown again at the end.
        screen.keyboard(false)
        val users = choose.findViewById<RecyclerView>(R.id.contentRV)
        waitFor("the people I follow") { users.texts().contains("书虫") }
        users.row("书虫").performClick()
        // The picked name is inserted right after the text as "@name" plus a trailing space, and
        // the chooser finishes.
        waitFor("the mention") { input.text.toString() == "$text@书虫 " && choose.isFinishing }
        screen.keyboard(true)
    }

    /** The linked parts of a comment's text. */
    private fun links(view: TextView): List<String> = (view.text as Spanned).let { s ->
        s.getSpans(0, s.length, ClickableSpan::class.java).map { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)).toString() }
    }

    /**
     * This reads up to 100 comments of a post in one page: with parent left null it gives the
     * post's comments, and with a comment id it gives that comment's replies.
     */
    private fun comments(post: String, token: String?, parent: String? = null): List<JsonObject> =
        call(token, "comment/index", "content_id" to post, "parent_id" to parent, "per_page" to 100)["data"].asJsonObject["data"].asJsonArray.map { it.asJsonObject }

    /**
     * The read and write storage permissions are granted to the test application for saving
     * posters.
     */
    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * The QR image's bitmap is copied into an ARGB pixel array.
     */
    private fun qr(screen: Activity): String {
        val bitmap = (screen.findViewById<ImageView>(R.id.qrcodeIV).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // The pixels are turned into luminance and binarized by HybridBinarizer, then decoded by
        // ZXing's QR reader, which throws if it finds no code and so fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }
}
