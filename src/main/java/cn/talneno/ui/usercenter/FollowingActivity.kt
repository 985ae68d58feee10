/*
 * Presents two tabs of a user's topics, followed and published, each a SearchDataFragment for the
 * "id" extra inside a ViewPager. setup attaches the pager adapter to the tab layout and gives each
 * tab a custom view holding a badge TextView. It keeps those badges in tab order so that
 * DataCountUpdateEvent messages can write the counts into them.
 */
package cn.talneno.ui.usercenter

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.DataCountUpdateEvent
import cn.talneno.core.annotation.Backable
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.onRXEvent
import kotlinx.android.synthetic.main.activity_following.*
import org.jetbrains.anko.onClick

@Backable
class FollowingActivity : BaseActivity() {

    val id by bindExtra<String>("id")
    /**
     * Badge views in the order they are added in setup: index 0 belongs to the first tab and index
     * 1 to the second.
     */
    val badges = arrayListOf<TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_following)
        setup()
    }

    val adapter: FragmentPagerAdapter by lazy {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed
        // state; the other page stays started.
        object : FragmentPagerAdapter(this.supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            val titles = listOf("我关注的", "我发起的")
            override fun getItem(position: Int): Fragment {
                return when (position) {
                    0 -> {
                        SearchDataFragment.newInstance(id, SearchDataFragment.TypeFollowingTopic)
                    }
                    1 -> {
                        SearchDataFragment.newInstance(id, SearchDataFragment.TypePublishedTopic)
                    }
                    else -> {
                        // This cannot be reached while getCount returns 2. Positions, titles and
                        // the count must change together.
                        throw Exception("wrong type")
                    }
                }
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }

            override fun getCount(): Int {
                return 2
            }

        }
    }

    private fun setup() {

        backIV.onClick { finish() }
        titleTV.text = "我的话题"

        contentVP.adapter = adapter
        tabL.setupWithViewPager(contentVP)
        tabL.getTabAt(0)?.let {
            val tabTitle = LayoutInflater.from(this)
                .inflate(R.layout.item_tab_usercenter, null)
            val badge = tabTitle.findViewById<TextView>(R.id.badgeTV)
            badges.add(badge)
            it.customView = tabTitle
        }

        tabL.getTabAt(1)?.let {
            val tabTitle = LayoutInflater.from(this)
                .inflate(R.layout.item_tab_usercenter, null)
            val badge = tabTitle.findViewById<TextView>(R.id.badgeTV)
            badges.add(badge)

            it.customView = tabTitle
        }

        // Event type "1" sets the first tab's badge and type "5" sets the second; other types are
        // ignored. The indices depend on the order in which the badges were added above.
        onRXEvent<DataCountUpdateEvent> {
            if (it.type == "1") {
                badges[0].text = it.count.toString()
            }
            if (it.type == "5") {
                badges[1].text = it.count.toString()
            }
        }
    }
}
