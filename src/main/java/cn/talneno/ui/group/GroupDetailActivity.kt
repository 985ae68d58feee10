/*
 * Shows one group's detail screen. onCreate builds a collapsing header over a transparent status
 * bar and a three-tab pager, then fetches the group by the "id" extra. When the response arrives
 * it is assigned to `group`, and that assignment fills the header and wires the share and publish
 * actions. An app-bar offset listener switches the action bar between a transparent style with
 * white icons and a solid white style with black icons.
 */
package cn.talneno.ui.group

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.Core
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.invisible
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.visible
import cn.talneno.model.Group
import cn.talneno.net.Net
import cn.talneno.ui.content.PublishImageActivity
import cn.talneno.ui.dialog.ShareDialog

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.appbar.AppBarLayout
import com.gyf.immersionbar.ImmersionBar
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.activity_group_detail.*
import kotlinx.android.synthetic.main.activity_group_detail.view.*

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

//圈子内部
class GroupDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_detail)
        // setup runs first so the header views and pager adapter exist before the asynchronous
        // response writes into them.
        setup()
        loadData()
    }

    /**
     * The setter fills the header only for a non-null value; assigning null leaves the previous
     * header contents on screen.
     */
    var group: Group? = null
        set(value) {
            field = value
            value?.run {
                inflateHeader(this)
            }
        }

    /**
     * Read from the intent extra "id"; the same value is sent to the network request and to every
     * tab fragment.
     */
    val id: String by bindExtra("id")

    private fun setup() {
        // The placeholder height is the 44dp bar plus the status bar, so content starts below the
        // toolbar drawn under the transparent status bar.
        tHolderV.layoutParams.height = 44.asDp() + Core.statusBarHeight
        ImmersionBar.with(this).transparentStatusBar().init()

        actionRL.run {
            backgroundColor = resColor(R.color.transparent)
            backIV.onClick { finish() }
            titleTV.invisible()
            actionIV.invisible()
            rightIV.imageResource = R.drawable._content_share
            // No-op handler until inflateHeader assigns the share dialog once the group is known.
            rightIV.onClick { }
            rightIV.visible()
            backIV.setColorFilter(resColor(R.color.white))
            rightIV.setColorFilter(resColor(R.color.white))
        }
        //适配全屏和刘海屏
        val layoutParams = toolbar.layoutParams as FrameLayout.LayoutParams
        // The status bar is transparent, so the toolbar is pushed down by its height.
        layoutParams.topMargin = Core.statusBarHeight
        toolbar.layoutParams = layoutParams
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            if (collapsingToolbarLayout.height + verticalOffset < collapsingToolbarLayout.scrimVisibleHeightTrigger) {
                toolbarDivider.visibility = View.VISIBLE
                actionRL.run {
                    backgroundColor = resColor(R.color.white)
                    titleTV.visible()
                    actionIconIV.visible()
                    backIV.setColorFilter(resColor(R.color.black))
                    rightIV.setColorFilter(resColor(R.color.black))
                }
            } else {
                toolbarDivider.visibility = View.GONE
                actionRL.run {
                    backgroundColor = resColor(R.color.transparent)
                    titleTV.invisible()
                    actionIconIV.invisible()
                    backIV.setColorFilter(resColor(R.color.white))
                    rightIV.setColorFilter(resColor(R.color.white))
                }
            }
        })
        contentVP.adapter = adapter
        // With three pages, a limit of 3 keeps every created page attached, while
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible one.
        contentVP.offscreenPageLimit = 3
        tabL.setupWithViewPager(contentVP)

        publishIV.onClick { }
    }

    private fun loadData() {
        // bindToLifecycle ties the subscription to this activity's lifecycle; the response's data
        // goes through the group setter.
        Net.getGroupDetail(id)
                .bindToLifecycle(this)
                .subscribeNext { group = it.data }
    }

    @SuppressLint("SetTextI18n")
    private fun inflateHeader(group: Group) {
        topLayout.let {
            Glide.with(this@GroupDetailActivity).load(group.backgroudImage?.thumbL).into(tCoverIV)
            // Both icon views are hidden when the group has no icon image.
            tIconIV.visibility = group.iconImage.isNotNull().toVisibility()
            Glide.with(this@GroupDetailActivity).load(group.iconImage?.thumbL).transform(CircleCrop()).into(tIconIV)
            actionIconIV.visibility = group.iconImage.isNotNull().toVisibility()
            Glide.with(this@GroupDetailActivity).load(group.iconImage?.thumbL).transform(CircleCrop()).into(actionIconIV)

            tNameTV.text = group.name
            tIntroTV.text = "圈子简介：" + group.description
            // The text always gets the prefix, but the view is hidden when the description is null
            // or blank.
            tIntroTV.visibility = group.description.isNullOrBlank().toVisibilityReverse()
            try {
                // Color.parseColor throws on a malformed or null color string; the catch leaves
                // the indicator at its existing color.
                tabL.setSelectedTabIndicatorColor(Color.parseColor(group.backgroudColor))
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            tIntroTV.onClick {
                // The group is passed as JSON produced by Core.gson.
                startActivity<GroupIntroActivity>("group" to Core.gson.toJson(group))
            }

            titleTV.text = group.name
            rightIV.onClick {
                ShareDialog().show(supportFragmentManager, group)
            }
            publishIV.visible()
            publishIV.onClick {
                PublishImageActivity.start(this@GroupDetailActivity, group)
            }
        }
    }

    /**
     * Lazy, so supportFragmentManager and id are first read when setup assigns the adapter.
     */
    val adapter: FragmentPagerAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            val titles = listOf("热门", "最新", "话题")
            override fun getCount(): Int = titles.size

            override fun getItem(position: Int): Fragment {
                return when (position) {
                    // Positions 0 and 1 list content sorted "hot" and "new"; any other position,
                    // which is only 2 given getCount, lists topics with no sort.
                    0 -> TopicContentsFragment.newInstance(id, "group", "content", "hot")
                    1 -> TopicContentsFragment.newInstance(id, "group", "content", "new")
                    else -> TopicContentsFragment.newInstance(id, "group", "topic", null)
                }
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }
        }
    }
}
