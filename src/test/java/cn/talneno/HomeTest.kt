/*
 * Robolectric tests that drive the main screen's home tabs, discover and search, splash deep
 * links, the update check and the network layer's error handling against the test server that
 * AppTest provides. Each test builds its own server state first: it signs in, or gets a token, and
 * sends requests with call(). Only then does it build the activity and wait for a fragment's data
 * list or for texts on screen. Work posted to the main looper runs only when a test idles it, so
 * every wait either idles the looper or relies on waitFor and waitShown.
 */
package cn.talneno

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import cn.talneno.core.extensions.friendlyErrorMessage
import cn.talneno.core.store.Prefs
import cn.talneno.core.store.Session
import cn.talneno.model.Content
import cn.talneno.model.Topic
import cn.talneno.net.Net
import cn.talneno.ui.MainActivity
import cn.talneno.ui.common.SplashActivity
import cn.talneno.ui.common.WebActivity
import cn.talneno.ui.dialog.AlertDialog
import cn.talneno.ui.group.TopicDetailActivity
import cn.talneno.ui.home.HomeFollowedFragment
import cn.talneno.ui.home.HomeFragment
import cn.talneno.ui.home.HomeGroupSingleFragment
import cn.talneno.ui.home.HomeTopicFragment
import cn.talneno.ui.search.SearchActivity
import cn.talneno.ui.search.SearchFragment
import cn.talneno.ui.usercenter.UserCenterActivity

import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {

    /**
     * setup() takes MainActivity through create, start and resume, so its fragments already exist
     * when it returns. The default empty intent suits most tests, and the deep-link test passes in
     * the intent the splash started.
     */
    private fun main(intent: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Only a key-down Enter is sent. Idling the main looper afterwards lets the search the screen
     * posts in response run before the caller checks the results.
     */
    private fun EditText.search(keyword: String) {
        setText(keyword)
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeTabsShowFollowedFeedGroupHomeAndTopics() {
        // The follows are sent as this user before MainActivity is built, so the first load of the
        // followed feed already includes them.
        val me = signIn("13600000101")
        call(me.localToken, "user/follow", "user_id" to 2)
        call(me.localToken, "topic/follow", "topic_id" to 2)
        // single() fails on zero or on several HomeFragments. This is the same check the
        // recreation step at the end relies on.
        val home = main().supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        val fragments = home.childFragmentManager.fragments

        // the followed user's post, the followed topic and a recommended user
        val followed = fragments.filterIsInstance<HomeFollowedFragment>().single()
        // The feed counts as loaded once a RecommendUsers entry appears in data, and the
        // assertions below read data from that point.
        waitFor("the followed feed") { followed.data.any { it is HomeFollowedFragment.RecommendUsers } }
        assertTrue(followed.data.filterIsInstance<Content>().any { it.text!!.startsWith("周末去了趟郊外的水库") })
        assertEquals(listOf("夜景"), followed.data.filterIsInstance<HomeFollowedFragment.RecommendTopics>().single().data.map { it.name })
        assertTrue(followed.data.filterIsInstance<HomeFollowedFragment.RecommendUsers>().single().data.any { it.name == "小林" })
        // RecyclerView creates views only for laid-out positions, so the list must scroll to index
        // 1 before row() can find that row by its text.
        val feed = followed.requireView().findViewById<RecyclerView>(R.id.contentRV).apply { scrollToPosition(1) } // the row after the first post
        assertTrue(feed.row("推荐话题").texts().contains("夜景"))
        call(me.localToken, "topic/follow", "topic_id" to 6) // pulled down again, the newly followed topic shows too
        // refresh() triggers the pull-down, which reloads data with topic 6 now followed.
        followed.requireView().findViewById<SmartRefreshLayout>(R.id.refreshL).refresh()
        // Topics 2 and 6 are followed, so the single RecommendTopics entry should grow from one
        // name to two.
        waitFor("the followed topics again") { followed.data.filterIsInstance<HomeFollowedFragment.RecommendTopics>().singleOrNull()?.data?.size == 2 }
        feed.scrollToPosition(1)
        assertTrue(feed.row("推荐话题").texts().contains("烘焙新手"))

        // banners, the four groups and the featured posts
        val group = fragments.filterIsInstance<HomeGroupSingleFragment>().single()
        // The four group names must all be on screen before the featured posts are checked.
        group.requireView().findViewById<RecyclerView>(R.id.contentRV).waitShown("摄影", "美食", "旅行", "读书")
        waitFor("the featured posts") { group.data.any { it is Content } }
        assertEquals(listOf("4", "2", "1"), group.data.filterIsInstance<Content>().map { it.id }) // the featured ones, newest first
        // banners is nullable, so a null list also fails this check.
        assertEquals(2, group.banners?.size)

        // the topic tab: topics with posts, and those still waiting for a first post
        val topics = fragments.filterIsInstance<HomeTopicFragment>().single()
        waitFor("the topic tab") { topics.data.isNotEmpty() }
        assertTrue(topics.data.filterIsInstance<Topic>().map { it.name }.containsAll(listOf("手机摄影", "今年读过最好的书", "烘焙新手")))
        assertTrue(topics.data.filterIsInstance<HomeTopicFragment.AnswerTopics>().single().data.isNotEmpty())
        val shown = topics.data.size // the whole list comes at once: pulling up loads no second copy
        // autoLoadMore triggers a pull-up. The looper then advances one second of its clock, real
        // time passes for work off the main thread, and the looper is idled again to deliver any
        // result. Only after all that is the size compared.
        topics.requireView().findViewById<SmartRefreshLayout>(R.id.refreshL).autoLoadMore()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, topics.data.size)

        // made again (a rotation): the restored home tab is used, none is added beside it
        val again = recreated(MainActivity::class.java)
        // After recreation the fragment manager must hold exactly one HomeFragment.
        assertEquals(1, again.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().size)
    }

    @Test
    fun tappingAHomeBannerOpensItsTopicThroughTheRouter() {
        val main = main()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        val group = home.childFragmentManager.fragments.filterIsInstance<HomeGroupSingleFragment>().single()
        group.requireView().findViewById<RecyclerView>(R.id.contentRV).waitShown("番茄炒蛋的秘诀")
        val banner = group.requireView().findViewById<com.youth.banner.Banner<*, *>>(R.id.banner)
        // The banner's ViewPager2 keeps its pages in a RecyclerView at child 0, and the holder at
        // currentItem is the page on show. The !! fails if that page has not been laid out.
        val image = banner.viewPager2.let { (it.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(it.currentItem)!!.itemView }
        image.performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so each started activity
        // can be read only once.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(TopicDetailActivity::class.java.name, next.component?.className)
        assertEquals("1", next.getStringExtra("id"))
    }

    @Test
    fun discoverTabShowsHotTopicsAndPosts() {
        val main = main()
        main.click(R.id.discoverTab)
        val discover = main.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
        discover.requireView().waitShown("手机摄影", "家常菜")
        // Scrolling to index 1 lets the row below the hot topics be laid out before the test waits
        // for its text.
        discover.requireView().findViewById<RecyclerView>(R.id.contentRV).scrollToPosition(1)
        discover.requireView().waitShown("傍晚的江边")
        // Tapping the search bar must start SearchActivity rather than search inside the tab.
        discover.requireView().findViewById<View>(R.id.searchLL).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun searchFindsPostsTopicsAndUsersAndKeepsHistoryInOrder() {
        val search = Robolectric.buildActivity(SearchActivity::class.java, Intent().putExtra("type", 0)).setup().get()
        val input = search.findViewById<EditText>(R.id.searchET)
        val root = search.findViewById<View>(R.id.contentRV)
        // Each search() presses Enter, and the first tab shows the matching posts.
        input.search("书")
        root.waitShown("今年读过最好的书是《平凡的世界》")
        // Tabs 1 and 2 switch the same keyword's results over to topics and then to users.
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        root.waitShown("今年读过最好的书")
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        root.waitShown("书虫")

        // The searches run in the order one keyword, another, then the first again, and clearing
        // the box brings the history back. If history moved a repeated keyword to the front it
        // would read first keyword, second keyword with no third entry, and the filter catches
        // both a wrong order and a duplicate.
        input.search("摄影")
        input.search("书")
        input.setText("")
        root.waitShown("书", "摄影")
        val history = root.texts().filter { it == "书" || it == "摄影" }
        assertEquals(listOf("书", "摄影"), history)
    }

    @Test
    fun searchResultsLoadTheirNextPage() {
        // Only the token is needed; the second part of the pair is dropped.
        val (token, _) = tokenOf("13600000111")
        (1..22).forEach { call(token, "content/create", "text" to "翻页搜索第${it}条", "group_id" to "3") }
        val search = Robolectric.buildActivity(SearchActivity::class.java, Intent().putExtra("type", 0)).setup().get()
        search.findViewById<EditText>(R.id.searchET).setText("翻页搜索") // searched once typing stops
        // There are 22 matching posts, and the wait expects exactly 20 of them after the first
        // load.
        waitFor("page 1") { search.data.filterIsInstance<Content>().size == 20 }
        search.findViewById<SmartRefreshLayout>(R.id.refreshL).loadMore()
        waitFor("page 2") { search.data.filterIsInstance<Content>().size > 20 }
        // Both lists are sorted because only membership is checked, not order. Matching all 22
        // texts proves the second page added the last two with no repeats.
        assertEquals((1..22).map { "翻页搜索第${it}条" }.sorted(), search.data.filterIsInstance<Content>().map { it.text!! }.sorted())
    }

    @Test
    fun deepLinksAtTheSplashOpenTheirScreens() {
        // The sign-in and the agreement flag are both set before any splash is built, so each
        // open() starts from the same stored state.
        signIn("13600000102")
        Prefs.protocolAgreed = true
        // The link travels in the VIEW intent to the splash and then on to MainActivity, since the
        // intent the splash started is the one main() is built with. The function returns whatever
        // screen MainActivity then starts.
        fun open(link: String): Intent {
            val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
            // Each poll advances the looper clock by 50 ms so that delayed splash work runs. peek
            // leaves the intent in the queue for the next line to take.
            waitFor("the main screen") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); shadowOf(splash).peekNextStartedActivity() != null }
            val next = shadowOf(splash).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component?.className)
            return shadowOf(main(next)).nextStartedActivity
        }
        open("${server.baseUrl}u/1").let {
            assertEquals(UserCenterActivity::class.java.name, it.component?.className)
            assertEquals("1", it.getStringExtra("id"))
        }
        open("${server.baseUrl}t/5").let {
            assertEquals(TopicDetailActivity::class.java.name, it.component?.className)
            assertEquals("5", it.getStringExtra("id"))
        }
        assertEquals(WebActivity::class.java.name, open("${server.baseUrl}pages/pact").component?.className)
    }

    @Test
    fun updateCheckOffersANewerVersion() {
        // The server's private version object is reached by reflection and edited in place. The
        // server then reports version code 2 without being rebuilt.
        val field = server.backend.javaClass.getDeclaredField("version").apply { isAccessible = true }
        val version = field.get(server.backend) as JsonObject
        version.addProperty("version_code", 2)
        version.addProperty("version_name", "2.0")
        try {
            val main = main()
            // The dialog appears from MainActivity's own startup, without any tap.
            waitFor("the update dialog") { main.supportFragmentManager.fragments.any { it is AlertDialog } }
            val dialog = main.supportFragmentManager.fragments.filterIsInstance<AlertDialog>().single()
            dialog.requireView().waitShown("检测到有新版本(2.0)", "以后再说", "立即更新")
        } finally {
            version.addProperty("version_code", 1)
            version.addProperty("version_name", "1.0")
        }
    }

    @Test
    fun coreNetReadsTheEnvelopeAndA401ClosesTheSession() {
        val me = signIn("13600000103")
        var error: Throwable? = null
        // A keyword of spaces only is sent. The error callback stores the Throwable, which the
        // lambda writes to the outer var.
        Net.search(3, "  ").subscribe({}, { error = it })
        waitFor("the refusal") { error != null }
        assertEquals("请输入关键词", error.friendlyErrorMessage)
        // This refusal is not a 401, so the session stays open.
        assertEquals(me.id, Session.current?.user?.id)

        // Opening the session again with the changed user object makes the next request carry the
        // replaced token.
        me.localToken = "expired"
        Session.open(me)
        // error is reset so the wait below cannot be met by the first failure.
        error = null
        Net.getUnread().subscribe({}, { error = it })
        waitFor("the 401") { error != null }
        assertEquals("请先登录", error.friendlyErrorMessage)
        // A 401 must both give the sign-in message and clear Session.current.
        assertNull(Session.current)
    }
}
