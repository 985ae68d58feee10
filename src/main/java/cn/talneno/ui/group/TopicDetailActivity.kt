/*
 * Shows a topic's detail screen: a collapsing header filled from the topic fetched by the id
 * extra, and a three-tab pager of content lists. onCreate sets the layout, setup wires the
 * toolbar, scroll listener and pager, then loadData requests the topic. Assigning the topic
 * property re-renders the header, so followTopic and syncTotalCount change the held topic and then
 * reassign it to refresh the screen.
 */
package cn.talneno.ui.group

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.Core
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.isNull
import cn.talneno.core.extensions.invisible
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.withLoading
import cn.talneno.extension.sessionAction
import cn.talneno.model.Topic
import cn.talneno.net.Net
import cn.talneno.ui.content.PublishImageActivity
import cn.talneno.ui.dialog.ShareDialog

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.gyf.immersionbar.ImmersionBar
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.activity_topic_detail.*

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

/**
 * 话题详情
 */
class TopicDetailActivity : BaseActivity() {

    /**
     * Each non-null assignment, even of the same object, reruns inflateHeader; assigning null
     * stores it but leaves the header as it was.
     */
    var topic: Topic? = null
        set(value) {
            field = value
            value?.let {
                inflateHeader(it)
            }
        }

    /**
     * Used both for the detail request and as the topic id handed to every tab fragment.
     */
    val id: String by bindExtra("id")

    /**
     * Built lazily, so supportFragmentManager and id are first read inside setup, after
     * super.onCreate.
     */
    val adapter: FragmentPagerAdapter by lazy {
        object :
            FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            /**
             * The title count drives getCount, so a new title needs its own branch in getItem; any
             * position past 1 falls to the else branch.
             */
            val titles = listOf("热门", "最新", "达人")
            override fun getPageTitle(position: Int): CharSequence {
                return titles[position]
            }

            override fun getItem(position: Int): Fragment {
                return when (position) {
                    // Tabs 0 and 1 list content and differ only in sort key; tab 2 lists users
                    // with no sort.
                    0 -> TopicContentsFragment.newInstance(id, "topic", "content", "hot")
                    1 -> TopicContentsFragment.newInstance(id, "topic", "content", "new")
                    else -> TopicContentsFragment.newInstance(id, "topic", "user", null)
                }
            }

            override fun getCount(): Int {
                return titles.size
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic_detail)
        //init
        setup()
        //load
        loadData()
    }

    private fun setup() {
        // The placeholder is 44dp plus the status bar, so a header without a cover image still
        // clears the transparent status bar.
        tHolderV.layoutParams.height = asDp(44) + Core.statusBarHeight

        ImmersionBar.with(this).transparentStatusBar().init()
        actionRL.apply {
            backgroundColor = resColor(R.color.transparent)
            findViewById<ImageView>(R.id.backIV).onClick { finish() }
            findViewById<ImageView>(R.id.backIV).setColorFilter(resColor(R.color.black))
            findViewById<TextView>(R.id.titleTV).invisible()
            findViewById<ImageView>(R.id.actionIV).invisible()
            // The share handler that matters is attached in inflateHeader once the topic loads.
            findViewById<ImageView>(R.id.rightIV).apply {
                imageResource = R.drawable._content_share
                onClick {
                }
            }
            findViewById<ImageView>(R.id.rightIV).setColorFilter(resColor(R.color.black))
            findViewById<ImageView>(R.id.rightIV).visible()
        }
        //适配沉浸
        (toolbar.layoutParams as FrameLayout.LayoutParams).topMargin = Core.statusBarHeight
        // Setting layoutParams again requests a layout so the new topMargin takes effect.
        toolbar.layoutParams = toolbar.layoutParams
        // verticalOffset is 0 when expanded and negative while collapsing; e.g. height 600 and
        // offset -450 leave 150, and below a trigger of 200 the bar turns white and shows the
        // title and divider.
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            if ((collapsingToolbarLayout.height + verticalOffset) < collapsingToolbarLayout.scrimVisibleHeightTrigger) {
                toolbarDivider.visibility = View.VISIBLE
                actionRL.apply {
                    backgroundColor = resColor(R.color.white)
                    findViewById<TextView>(R.id.titleTV).visible()
                }
            } else {
                toolbarDivider.visibility = View.GONE
                actionRL.apply {
                    backgroundColor = resColor(R.color.transparent)
                    findViewById<TextView>(R.id.titleTV).invisible()
                }
            }
        })
        contentVP.adapter = adapter
        // With only three pages this keeps every tab alive, while the behavior flag resumes only
        // the visible one.
        contentVP.offscreenPageLimit = 3
        tabL.setupWithViewPager(contentVP)
    }

    private fun loadData() {
        // Bound to the lifecycle so the result is not applied after the screen is destroyed; the
        // topic setter does the rendering.
        Net.getTopicDetail(id)
            .bindToLifecycle(this)
            .subscribeNext { topic = it.data }
    }

    private fun inflateHeader(topic: Topic) {
        // The two views use opposite null checks, so cover and placeholder switch together.
        tHolderV.visibility = topic.backgroundImage.isNull().toVisibility()
        tCoverIV.visibility = topic.backgroundImage.isNotNull().toVisibility()
        Glide.with(this)
            .load(topic.backgroundImage?.thumbL)
            .into(tCoverIV)
        tNameTV.text = topic.name
        // The trailing separator is followed on screen by the group name in tGroupTV.
        tCountTV.text = "${topic.contentCount}条动态 · "
        tGroupTV.text = topic.group?.name
        tIntroTV.text = topic.localDescription
        titleTV.text = topic.name
        // Listeners are reset on every render and capture the topic passed in, so a later topic
        // replaces them.
        createTV.onClick {
            if (it != null) {
                it.sessionAction {
                    PublishImageActivity.start(this@TopicDetailActivity, null, topic)
                }
            }
        }
        rightIV.onClick {
            ShareDialog().show(supportFragmentManager, topic)
        }
        // Routes through rightIV so both controls open the same share dialog.
        shareLL.onClick {
            rightIV.callOnClick()
        }
        tGroupTV.onClick {
            // Navigates only when the topic has a group.
            topic.group?.run {
                startActivity<GroupDetailActivity>("id" to id)
            }
        }
    }

    private fun followTopic(topic: Topic) {
        // Sends the inverse of the current state; on success the flag flips and the count moves by
        // one, e.g. followed with 10 followers becomes unfollowed with 9.
        Net.followTopic(!topic.isFollowed, topic.id)
            .withLoading(this)
            .bindToLifecycle(this)
            .toastOnError()
            .subscribeNext {
                topic.isFollowed = !topic.isFollowed
                topic.followerCount = if (topic.isFollowed) topic.followerCount + 1 else topic.followerCount - 1
                this.topic = topic
            }
    }

    fun syncTotalCount(count: Int) {
        // Self-assignment reruns the setter so the header shows the new count, e.g. 25 gives
        // "25条动态 · "; when topic is null nothing changes.
        topic?.contentCount = count
        topic = topic
    }
}
