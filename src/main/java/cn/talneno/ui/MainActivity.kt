/*
 * Main screen with five bottom tabs, each showing one fragment in R.id.container, switched by
 * hiding every known fragment and showing the chosen one. Fragments are created when first
 * selected, tagged with their index, and found again by tag after recreation so restored ones are
 * reused instead of added twice. The first two tabs switch directly, the middle tab opens a
 * publish choice sheet through sessionAction, and the last two switch through sessionAction. On
 * create it also routes the data extra, starts auth on StartAuthEvent and checks for updates.
 */
package cn.talneno.ui

import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.Fragment

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.Router
import cn.talneno.bus.StartAuthEvent
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.extension.sessionAction
import cn.talneno.helper.AuthHelper
import cn.talneno.helper.UpdateHelper
import cn.talneno.ui.common.BlankFragment
import cn.talneno.ui.content.CreateTopicActivity
import cn.talneno.ui.content.PublishImageActivity
import cn.talneno.ui.home.HomeFragment
import cn.talneno.ui.im.MessageFragment
import cn.talneno.ui.search.SearchFragment
import cn.talneno.ui.usercenter.UserCenterFragment

import com.baoyz.actionsheet.ActionSheet

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

/**
 * 描述: 首页框架：首页、发现、发布、消息、我的
 */
class MainActivity : BaseActivity() {

    val data: String? by bindExtra("data")

    /**
     * Indexed like the tabs: 0 home, 1 search, 2 blank, 3 messages, 4 user center; an entry is
     * null until created or restored.
     */
    private val fragments = arrayOfNulls<Fragment>(5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val tabs = listOf<TextView>(homeTab, discoverTab, publishTab, messageTab, meTab)
        tabs.forEachIndexed { index, tab ->
            when (index) {
                // The index is captured per tab, so each listener selects its own position.
                0, 1 -> tab.onClick { select(index) }
                2 -> tab.onClick { tab.sessionAction { choosePublish() } }
                else -> tab.onClick { tab.sessionAction { select(index) } }
            }
        }
        // Must run before select(0): it picks up fragments restored by the fragment manager under
        // the same tags select adds, otherwise select would add a second copy over them.
        fragments.indices.forEach { fragments[it] = supportFragmentManager.findFragmentByTag("$it") }
        select(0)
        onRXEvent<StartAuthEvent> { AuthHelper.auth(this) }
        Router.navigate(this, data)
        UpdateHelper.checkUpdate(this, rootLL)
    }

    private fun select(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // The target fragment is hidden too and shown again below, so exactly one fragment ends up
        // visible.
        fragments.filterNotNull().forEach { transaction.hide(it) }
        // Index 2 would get a BlankFragment, though the middle tab's listener calls choosePublish,
        // not select.
        val fragment = fragments[index] ?: when (index) {
            0 -> HomeFragment()
            1 -> SearchFragment()
            2 -> BlankFragment()
            3 -> MessageFragment()
            else -> UserCenterFragment.newInstance()
        }.also {
            fragments[index] = it
            transaction.add(R.id.container, it, "$index")
        }
        // commitAllowingStateLoss lets the switch run even after the state was saved, without
        // throwing; such a switch may be lost if the state is later restored.
        transaction.show(fragment).commitAllowingStateLoss()
        // Marks only the tab at index as selected, clearing the other four.
        listOf<TextView>(homeTab, discoverTab, publishTab, messageTab, meTab).forEachIndexed { i, tab -> tab.isSelected = i == index }
    }

    private fun choosePublish() {
        ActionSheet.createBuilder(this, supportFragmentManager)
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("发布动态", "提问")
                .setCancelableOnTouchOutside(true)
                .setListener(object : ActionSheet.ActionSheetListener {
                    override fun onOtherButtonClick(actionSheet: ActionSheet?, index: Int) {
                        // Index 0 is the first other button, 发布动态; any other index opens topic
                        // creation.
                        if (index == 0) PublishImageActivity.start(this@MainActivity)
                        else startActivity<CreateTopicActivity>()
                    }

                    override fun onDismiss(actionSheet: ActionSheet?, isCancel: Boolean) {
                    }
                }).show()
    }
}
