/*
 * Robolectric tests of the group and topic screens, run against the in-process server from AppTest
 * with its preset groups, topics, posts and users. Each test signs in with its own mobile number,
 * or calls the server directly with another user's token, opens screens with string extras, waits
 * for replies and checks lists, texts and server state. The reset before each test closes the
 * session and clears the shared editing content and topic, so every publishing flow starts empty.
 */
package cn.talneno

import android.os.Looper
import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import cn.talneno.core.store.Session
import cn.talneno.model.Content
import cn.talneno.model.ContentEditing
import cn.talneno.model.Group
import cn.talneno.model.Topic
import cn.talneno.net.Net
import cn.talneno.ui.content.ChooseGroupActivity
import cn.talneno.ui.content.CreateGroupActivity
import cn.talneno.ui.content.CreateTopicActivity
import cn.talneno.ui.content.PublishImageActivity
import cn.talneno.ui.dialog.AddGroupDialog
import cn.talneno.ui.group.GroupDetailActivity
import cn.talneno.ui.group.GroupIntroActivity
import cn.talneno.ui.group.GroupTopicsActivity
import cn.talneno.ui.group.TopicCateActivity
import cn.talneno.ui.group.TopicContentsFragment
import cn.talneno.ui.group.TopicDetailActivity

import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GroupsTest : AppTest() {

    @Before
    fun reset() {
        Session.close() // even with no session open: the event it posts is needed here (see AppTest.closeLeakedSession)
        // These shared values outlive a test; clearing them makes each publishing flow start with
        // no content and no topic chosen.
        AppShare.editingContent.value = null
        AppShare.editingTopic.value = null
    }

    @Test
    fun groupDetailShowsItsHotAndNewPostsAndTopicsAndItsIntro() {
        // Signed in so the post below is published as this user and can be found in the new tab.
        signIn("13700000101")
        var mine: Content? = null
        // Published into group 4 through the app's own call, before the group screen is opened.
        Net.publishContent(ContentEditing(text = "新书单：三体", group = Group("4", "读书"))).subscribe({ mine = it.data }, { throw it })
        waitFor("the new post") { mine != null }

        val screen = open(GroupDetailActivity::class.java, "id" to "4")
        waitFor("the group") { screen.textOf(R.id.tNameTV) == "读书" }
        // The three TopicContentsFragment tabs appear asynchronously, so all three are waited for
        // before destructuring.
        waitFor("the three tabs") { screen.supportFragmentManager.fragments.filterIsInstance<TopicContentsFragment>().size == 3 }
        // A null orderType sorts as "z", so the tab without one comes last; the destructuring
        // expects hot, new, topics in that order.
        val (hot, new, topics) = screen.supportFragmentManager.fragments.filterIsInstance<TopicContentsFragment>().sortedBy { it.orderType ?: "z" }
        waitFor("the posts and topics") { hot.data.any { it is Content } && new.data.any { it is Content } && topics.data.any { it is Topic } }
        // Post 3 is expected to lead the hot tab.
        assertEquals("3", hot.data.filterIsInstance<Content>().first().id) // two likes
        // The post just published must lead the new tab.
        assertEquals(mine!!.id, new.data.filterIsInstance<Content>().first().id)
        assertEquals(listOf("今年读过最好的书"), topics.data.filterIsInstance<Topic>().map { it.name })
        // The detail screen shows the intro with a 圈子简介： prefix, which the intro screen below does
        // not.
        assertEquals("圈子简介：读好书，交书友，每周一起分享书单与读后感。", screen.textOf(R.id.tIntroTV))

        screen.click(R.id.tIntroTV)
        // opened waits for GroupIntroActivity among the started screens and skips any others.
        val intro = screen.opened(GroupIntroActivity::class.java)
        assertEquals("读书", intro.textOf(R.id.nameTV))
        assertEquals("读好书，交书友，每周一起分享书单与读后感。", intro.textOf(R.id.introTV))
    }

    @Test
    fun topicDetailShowsItsPostsAndTopUsers() {
        // No sign-in here: the topic is read with the session closed by the reset.
        val screen = open(TopicDetailActivity::class.java, "id" to "5")
        waitFor("the topic") { screen.textOf(R.id.tNameTV) == "今年读过最好的书" }
        assertEquals("读书", screen.textOf(R.id.tGroupTV))
        val tabs = { screen.supportFragmentManager.fragments.filterIsInstance<TopicContentsFragment>() }
        // Each of the three tabs must hold at least one content or user before the lists are
        // compared.
        waitFor("the posts and users") { tabs().size == 3 && tabs().all { t -> t.data.any { it is Content || it is cn.talneno.core.model.User } } }
        val (hot, new, users) = tabs().sortedBy { it.orderType ?: "z" }
        assertEquals(listOf("3"), hot.data.filterIsInstance<Content>().map { it.id })
        assertEquals(listOf("3"), new.data.filterIsInstance<Content>().map { it.id })
        assertEquals(listOf("书虫"), users.data.filterIsInstance<cn.talneno.core.model.User>().map { it.name })
        // The count text is the post count followed by " · ".
        assertEquals("1条动态 · ", screen.textOf(R.id.tCountTV))

        screen.click(R.id.tGroupTV)
        // Tapping the group name opens group 4, the topic's group.
        assertEquals("4", screen.opened(GroupDetailActivity::class.java).id)
    }

    @Test
    fun aTopicCountsItsPostsNotItsUsers() {
        val (token, _) = tokenOf("13800000001") // 小林, who has posted in 手机摄影 already
        // Posted straight to the server as that user, so topic 1 gains a post from someone already
        // among its users.
        call(token, "content/create", "text" to "又拍了一张", "topic_id" to "1")
        val screen = open(TopicDetailActivity::class.java, "id" to "1")
        val tabs = { screen.supportFragmentManager.fragments.filterIsInstance<TopicContentsFragment>() }
        waitFor("the three tabs") { tabs().size == 3 && tabs().all { it.data.isNotEmpty() } }
        val (hot, _, users) = tabs().sortedBy { it.orderType ?: "z" }
        users.requireView().findViewById<SmartRefreshLayout>(R.id.refreshL).refresh() // the 达人 tab loaded last
        // page back at 1 shows the refresh reply has been taken in.
        waitFor("the users again") { users.page == 1 }
        val posts = hot.data.filterIsInstance<Content>().size
        // A user with two posts makes the users fewer than the posts, so a header built from the
        // user count would show the wrong number.
        assertTrue(users.data.filterIsInstance<cn.talneno.core.model.User>().size < posts)
        // The header must equal the number of posts in the hot tab.
        assertEquals("${posts}条动态 · ", screen.textOf(R.id.tCountTV))
    }

    @Test
    fun groupTopicsListsTopicsByGroupAndEditsTheJoinedGroups() {
        val me = signIn("13700000102")
        // Joined on the server before the screen opens, so its tabs are 全部 plus 美食.
        joinGroups(me.localToken, "2")
        val screen = open(GroupTopicsActivity::class.java, "id" to "2")
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        // Two tabs: 全部 and the one joined group.
        waitFor("the tabs") { tabs.tabCount == 2 }
        // Opening with id 2 selects 美食 and lists only its topics.
        waitFor("美食's topics") { screen.data.filterIsInstance<Topic>().map { it.name } == listOf("家常菜", "烘焙新手") }
        assertEquals("美食", tabs.getTabAt(tabs.selectedTabPosition)!!.text)

        tabs.getTabAt(0)!!.select() // 全部
        // containsAll, since 全部 may list more topics than these three.
        waitFor("every topic") { screen.data.filterIsInstance<Topic>().map { it.name }.containsAll(listOf("手机摄影", "家常菜", "周末去哪儿")) }

        // join 摄影 from the expanded list, then in edit mode move 美食 out and save
        screen.click(R.id.groupMoreIV)
        // Joined and not-joined group lists shown after groupMoreIV is clicked.
        val joined = screen.findViewById<RecyclerView>(R.id.groupsJoinedRV)
        val others = screen.findViewById<RecyclerView>(R.id.groupsNotJoinedRV)
        waitFor("the group lists") { joined.texts() == listOf("美食") && others.texts().contains("摄影") }
        // A click on a not-joined row joins the group on the server and adds it to the joined
        // list.
        others.row("摄影").performClick()
        waitFor("摄影 joined") { joinedIds(me.localToken) == setOf("1", "2") && joined.texts() == listOf("美食", "摄影") }
        // Enters edit mode, in which clicking a joined row moves it to the other list.
        screen.click(R.id.groupEditTV)
        joined.row("美食").performClick()
        waitFor("美食 moved out") { others.texts().contains("美食") }
        // The second click ends editing; only then is the server checked for 美食 having been left.
        screen.click(R.id.groupEditTV)
        waitFor("美食 left and editing done") { joinedIds(me.localToken) == setOf("1") && screen.textOf(R.id.groupEditTV) == "编辑" }

        // closing the list rebuilds the tabs and loads 全部's first page once
        screen.click(R.id.closeTV)
        waitFor("the tabs again") { (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text } == listOf("全部", "摄影") && screen.page == 1 }
        // Waits and idles again so any second load would have run; page must still be 1.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, screen.page)
    }

    @Test
    fun pickingATopicWhilePublishingSetsTopicAndGroup() {
        // Signs in before opening the group and its publish screen.
        signIn("13700000103")
        val group = open(GroupDetailActivity::class.java, "id" to "2")
        waitFor("the group") { group.textOf(R.id.tNameTV) == "美食" }
        // Publishing from a group screen prefills that group.
        group.click(R.id.publishIV)
        val publish = group.opened(PublishImageActivity::class.java)
        assertEquals("美食", publish.textOf(R.id.groupTV))

        publish.click(R.id.topicLL)
        // topicLL opens TopicCateActivity, which lists the current group's topics.
        var cate = publish.opened(TopicCateActivity::class.java)
        val topics = cate.findViewById<RecyclerView>(R.id.contentRV)
        waitFor("美食's topics") { topics.texts().containsAll(listOf("家常菜", "烘焙新手")) }
        topics.row("烘焙新手").performClick()
        // Picking a topic finishes the picker and shows the topic's name on the publish screen.
        waitFor("the topic picked") { cate.isFinishing && publish.textOf(R.id.topicTV) == "烘焙新手" }
        // The pick is stored in the shared editing content; 烘焙新手 has id 6 in the server's data.
        assertEquals("6", AppShare.editingContent.value!!.topic!!.id)
        assertEquals("美食", publish.textOf(R.id.groupTV))

        // the none option takes the topic off again
        publish.click(R.id.topicLL)
        cate = publish.opened(TopicCateActivity::class.java)
        val none = cate.findViewById<RecyclerView>(R.id.contentRV)
        // More than one row means the none option at position 0 plus at least one topic.
        waitFor("the none option") { none.childCount > 1 }
        none.getChildAt(0).findViewById<View>(R.id.titleTV).performClick()
        // 参与话题 is the text shown when no topic is set.
        waitFor("no topic") { cate.isFinishing && publish.textOf(R.id.topicTV) == "参与话题" }
        assertEquals(null, AppShare.editingContent.value!!.topic)
    }

    @Test
    fun suggestingAGroupSubmitsItAndThanks() {
        val me = signIn("13700000104")
        val screen = open(CreateGroupActivity::class.java)
        // Submit is disabled before any text is entered.
        assertFalse(screen.findViewById<View>(R.id.rightTV).isEnabled)
        screen.findViewById<EditText>(R.id.nameET).setText("露营")
        screen.findViewById<EditText>(R.id.descET).setText("周末一起去露营")
        // The counter shows the name's length against a limit of 10: 露营 is 2 characters.
        assertEquals("2/10", screen.textOf(R.id.nameCountTV))
        screen.click(R.id.rightTV)
        waitFor("the thanks") { screen.supportFragmentManager.fragments.any { it is AddGroupDialog && it.view != null } }
        // The server log records the suggestion with the submitting user's id and the name.
        assertTrue(server.log.any { it.contains("group suggestion from user ${me.id}: 露营") })
        val thanks = screen.supportFragmentManager.fragments.filterIsInstance<AddGroupDialog>().single()
        // doneTV on the thanks dialog closes the screen.
        thanks.requireView().findViewById<View>(R.id.doneTV).performClick()
        waitFor("the screen closed") { screen.isFinishing }
    }

    @Test
    fun creatingATopicInAChosenGroup() {
        val me = signIn("13700000105")
        val screen = open(CreateTopicActivity::class.java)
        // The topic name is entered first; publishTV then asks for a group on another screen.
        screen.findViewById<EditText>(R.id.contentET).setText("城市漫步")
        screen.click(R.id.publishTV)
        val choose = screen.opened(ChooseGroupActivity::class.java)
        val groups = choose.findViewById<RecyclerView>(R.id.contentRV)
        waitFor("the groups") { groups.texts().contains("旅行") }
        // the footer below the groups is laid out too (its link words are underlined by position)
        groups.scrollToPosition(groups.adapter!!.itemCount - 1)
        // The footer is checked once the list has scrolled to its last position.
        assertTrue(groups.texts().any { it.contains("向我们建议增加圈子") })
        // Scrolls back so the 旅行 row is laid out again before it is clicked.
        groups.scrollToPosition(0)
        waitFor("the groups again") { groups.texts().contains("旅行") }
        groups.row("旅行").performClick()
        // publishTopicLL shows only after a group has been picked.
        waitFor("the publish button") { choose.findViewById<View>(R.id.publishTopicLL).visibility == View.VISIBLE }
        choose.click(R.id.publishTopicLL)
        // The success toast and both screens finishing confirm the topic was created.
        waitFor("the topic created") { ShadowToast.getTextOfLatestToast() == "话题创建成功" && screen.isFinishing && choose.isFinishing }
        // Reads this user's sponsored topics; single() expects exactly the one just created.
        val topic = call(me.localToken, "topic/sponsored")["data"].asJsonObject["data"].asJsonArray.single().asJsonObject
        assertEquals("城市漫步", topic["name"].asString)
        assertEquals("旅行", topic["group"].asJsonObject["name"].asString)
    }

    // ---------------------------------------------------------------- helpers

    private fun joinGroups(token: String?, vararg ids: String) = call(token, "group/batch-join", "group_ids" to ids.toList())

    /**
     * Ids of the groups the token's user has joined, read from the is_joined flag of each listed
     * group.
     */
    private fun joinedIds(token: String?) =
        call(token, "group/index")["data"].asJsonArray.map { it.asJsonObject }.filter { it["is_joined"].asBoolean }.map { it["id"].asString }.toSet()
}
