/*
 * Robolectric tests cover the user-centre screens: a user's page with posts, liked posts and
 * groups, and the visit it records; the following and follower lists and their search; visitors;
 * the account hub; my topics; profile editing; and the merchant application. Screens are built
 * with Robolectric.buildActivity and an "id" extra. The main looper is then idled, or polled until
 * text appears, and results are confirmed through server calls. Several tests recreate an activity
 * and check that the restored screen holds a single list fragment.
 */
package cn.talneno

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import cn.talneno.bus.ImagePickEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.store.Session
import cn.talneno.image.entity.LocalMedia
import cn.talneno.ui.MainActivity
import cn.talneno.ui.group.GroupTopicsActivity
import cn.talneno.ui.usercenter.AccountActivity
import cn.talneno.ui.usercenter.BusinessApplyActivity
import cn.talneno.ui.usercenter.EditProfileActivity
import cn.talneno.ui.usercenter.FollowedActivity
import cn.talneno.ui.usercenter.FollowingActivity
import cn.talneno.ui.usercenter.FollowingUserActivity
import cn.talneno.ui.usercenter.SearchDataFragment
import cn.talneno.ui.usercenter.UserCenterActivity
import cn.talneno.ui.usercenter.UserCenterFragment
import cn.talneno.ui.usercenter.VisitorActivity

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    /**
     * The keyword is typed, then an Enter key-down is sent to the search field to submit it.
     */
    private fun View.search(keyword: String) {
        val input = findViewById<EditText>(R.id.searchET)
        input.setText(keyword)
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    @Test
    @Config(qualifiers = "h2000dp") // the header, her groups and both liked posts on one screen
    fun userPageShowsPostsLikedPostsAndGroupsAndCountsTheVisit() {
        signIn("13600000201")
        // User 1's token is needed to read user 1's own visitor list.
        val (token1, _) = tokenOf("13800000001")
        val page = Robolectric.buildActivity(UserCenterActivity::class.java, Intent().putExtra("id", "1")).setup().get()
        val root = page.window.decorView
        root.waitShown("小林", "喜欢拍照和做饭", "番茄炒蛋的秘诀")
        // Pager page 1 is the tab whose posts are waited for next.
        page.findViewById<ViewPager>(R.id.contentVP).currentItem = 1
        root.waitShown("周末去了趟郊外的水库", "今年读过最好的书是")
        val visitors = call(token1, "user/visitors").getAsJsonObject("data").getAsJsonArray("data")
        // The visit was recorded for the viewer if user 1's visitors include an entry whose data
        // name matches the session user; on failure, the message shows the list.
        assertTrue(visitors.toString(), visitors.any { it.asJsonObject.getAsJsonObject("data").get("name").asString == Session.current!!.user.name })

        // her groups, each opening its topics
        val groups = page.findViewById<LinearLayout>(R.id.groupsLL)
        assertTrue(groups.isShown)
        assertEquals(listOf("摄影", "美食"), groups.texts())
        // The second group opens GroupTopicsActivity with that group's id, "2".
        groups.getChildAt(1).performClick()
        val next = shadowOf(page).nextStartedActivity
        assertEquals(GroupTopicsActivity::class.java.name, next.component?.className)
        assertEquals("2", next.getStringExtra("id"))
        val again = recreated(UserCenterActivity::class.java, Intent().putExtra("id", "1")) // turned: one page
        assertEquals(1, again.supportFragmentManager.fragments.filterIsInstance<UserCenterFragment>().size)

        // my own page in the main screen: signed out, my posts go
        val me = Session.current!!.user
        // The post is created through the API so the "me" tab has something to show.
        call(me.localToken, "content/create", "text" to "我的动态201", "group_id" to "3")
        val main = open(MainActivity::class.java)
        main.click(R.id.meTab)
        main.window.decorView.waitShown("我的动态201")
        Session.close()
        // The sleep gives the closed session time to be delivered, and idling then runs what the
        // main looper was posted, before the absence check.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.window.decorView.texts().contains("我的动态201"))
    }

    @Test
    fun followingAndFollowersListsAndTheirSearch() {
        val me = signIn("13600000202")
        // User 1 and user 2 are followed first, so the following list shows both of them.
        call(me.localToken, "user/follow", "user_id" to 1)
        call(me.localToken, "user/follow", "user_id" to 2)
        val following = Robolectric.buildActivity(FollowingUserActivity::class.java, Intent().putExtra("id", me.id)).setup().get().window.decorView
        following.waitShown("我的关注", "小林", "阿杰")
        following.search("阿")
        following.waitShown("阿杰")
        // Each poll advances the main looper's clock by 20 ms so that delayed filtering can run.
        waitFor("小林 filtered out") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); "小林" !in following.texts() }

        val followers = Robolectric.buildActivity(FollowedActivity::class.java, Intent().putExtra("id", "1")).setup().get().window.decorView
        // User 1's followers include this user, who followed them above.
        followers.waitShown("粉丝", "阿杰", "书虫", me.name!!)
        followers.search("书")
        waitFor("only 书虫") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); "阿杰" !in followers.texts() && "书虫" in followers.texts() }
        Thread.sleep(600) // the typed keyword is searched once typing stops
        val input = followers.findViewById<EditText>(R.id.searchET) // Enter again, a key down and up: one search, from the first page
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { input.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_ENTER)) }
        val list = FragmentManager.findFragment<SearchDataFragment>(input)
        // The second Enter sends the list back to page 1.
        waitFor("the search again") { list.page == 1 }
        // After a short pause and an idle, the page is still 1, so no further page loads once the
        // search settles.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.page)
        listOf(FollowingUserActivity::class.java, FollowedActivity::class.java).forEach { // turned: the restored list alone
            val again = recreated(it, Intent().putExtra("id", me.id))
            assertEquals(1, again.supportFragmentManager.fragments.filterIsInstance<SearchDataFragment>().size)
        }
    }

    @Test
    fun visitorsListsWhoOpenedMyPage() {
        val me = signIn("13600000203")
        val (token, _) = tokenOf("13600000204")
        // Another user opens my page with visit set to true, which records the visit shown below.
        call(token, "user/detail", "id" to me.id, "visit" to true)
        val again = recreated(VisitorActivity::class.java, Intent().putExtra("id", me.id)) // turned: the restored list alone
        // The restored list shows a day heading and a user row.
        again.window.decorView.waitShown("我的访客", "今日", "用户")
        assertEquals(1, again.supportFragmentManager.fragments.filterIsInstance<SearchDataFragment>().size)
    }

    @Test
    fun accountHubShowsCountsAndOpensItsScreens() {
        val me = signIn("13600000205")
        call(me.localToken, "user/follow", "user_id" to 1)
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        // The looper is idled inside the wait, so the count is read after queued work has run; it
        // becomes "1" after one follow.
        waitFor("the following count") { shadowOf(Looper.getMainLooper()).idle(); account.findViewById<TextView>(R.id.followCountTV).text == "1" }
        assertEquals(me.name, account.findViewById<TextView>(R.id.nameTV).text.toString())
        mapOf(R.id.topicTV to FollowingActivity::class.java, R.id.editTV to EditProfileActivity::class.java,
            R.id.businessTV to BusinessApplyActivity::class.java, R.id.followLL to FollowingUserActivity::class.java).forEach { (id, cls) ->
            account.click(id)
            assertEquals(cls.name, shadowOf(account).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun myTopicsListFollowedAndCreatedTopics() {
        val me = signIn("13600000206")
        // One topic is followed and one is created, and both appear in the list.
        call(me.localToken, "topic/follow", "topic_id" to 1)
        call(me.localToken, "topic/create", "name" to "阳台种菜206")
        val topics = Robolectric.buildActivity(FollowingActivity::class.java, Intent().putExtra("id", me.id)).setup().get()
        topics.window.decorView.waitShown("我的话题", "手机摄影", "阳台种菜206")
        topics.findViewById<ViewPager>(R.id.contentVP).currentItem = 1
        // Once the second tab is shown, its badge counts the one created topic.
        waitFor("the created topics' count") { topics.badges[1].text.toString() == "1" }
        // The first badge reads "2", with one topic followed and one created.
        assertEquals("2", topics.badges[0].text.toString())
    }

    @Test
    fun editProfileRefusesATakenNameThenSaves() {
        val me = signIn("13600000207")
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        val save = edit.findViewById<TextView>(R.id.rightTV)
        edit.findViewById<EditText>(R.id.nameET).setText("小林")
        shadowOf(Looper.getMainLooper()).idle()
        // A name alone is not enough: saving stays disabled until an avatar is picked.
        assertFalse("no avatar yet", save.isEnabled)
        // The avatar arrives through the bus under the tag "avatar".
        RxBus.defaultBus.post(ImagePickEvent("avatar", listOf(png(40, 30, "avatar207.png").let { LocalMedia(it.path, it.lastModified()) })))
        waitFor("the save button") { save.isEnabled }
        edit.click(R.id.rightTV)
        // A taken name is refused with a toast, and the screen stays open.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "昵称非法或已被占用，请修改后重新提交" }
        assertFalse(edit.isFinishing)

        edit.findViewById<EditText>(R.id.nameET).setText("阿七207")
        edit.findViewById<EditText>(R.id.introET).setText("周末爬山")
        edit.click(R.id.rightTV)
        waitFor("the saved profile") { ShadowToast.getTextOfLatestToast() == "资料已保存" }
        val user = call(me.localToken, "user/detail", "id" to me.id).getAsJsonObject("data")
        assertEquals("阿七207", user.get("name").asString)
        assertEquals("周末爬山", user.get("intro").asString)
        // The avatar was uploaded: its path contains "/files/images/".
        assertTrue(user.get("avatar").asString.contains("/files/images/"))
        // The session's user is updated with the saved name.
        assertEquals("阿七207", Session.current!!.user.name)
    }

    @Test
    fun merchantApplicationNeedsEveryFieldThenIsSent() {
        val me = signIn("13600000208")
        val apply = Robolectric.buildActivity(BusinessApplyActivity::class.java).setup().get()
        val commit = apply.findViewById<TextView>(R.id.commitTV)
        // The licence image arrives under the tag "business"; two seconds of looper time let it be
        // handled.
        RxBus.defaultBus.post(ImagePickEvent("business", listOf(png(40, 30, "licence208.png").let { LocalMedia(it.path, it.lastModified()) })))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        mapOf(R.id.nameET to "小林摄影工作室", R.id.personNameET to "林", R.id.occupationET to "店长", R.id.contactET to "13600000208",
            R.id.categoriesET to "人像摄影").forEach { (id, text) -> apply.findViewById<EditText>(id).setText(text) }
        // With five fields filled but the shop link empty, commit stays disabled; filling the link
        // enables it.
        assertFalse("the shop link is still empty", commit.isEnabled)
        apply.findViewById<EditText>(R.id.shopET).setText("https://shop.example/208")
        assertTrue(commit.isEnabled)
        apply.click(R.id.commitTV)
        val detail = { call(me.localToken, "merchant/application/detail").get("data") }
        // Wrapping the wait adds the latest toast to the failure message, so a refused submit
        // shows its reason.
        try {
            // The application's data becomes a JSON object once it has been submitted.
            waitFor("the application") { detail().isJsonObject }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val sent = detail().asJsonObject
        assertEquals("小林摄影工作室", sent.get("merchant_name").asString)
        assertEquals("https://shop.example/208", sent.get("merchant_link").asString)
    }
}
