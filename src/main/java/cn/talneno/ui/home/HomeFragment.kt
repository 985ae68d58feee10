/*
 * Hosts the home screen: a ViewPager of three child fragments linked to a TabLayout, plus a search
 * button and a cover view over the tabs that is driven by shared AppShare LiveData. The fragment
 * list and titles are index-aligned and handed to the nested pager adapter. setup runs once the
 * view exists, wires everything and opens on the middle page.
 */
package cn.talneno.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import cn.talneno.AppShare
import cn.talneno.R
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.ui.BaseFragment
import cn.talneno.ui.search.SearchActivity

import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.topPadding

class HomeFragment : BaseFragment() {

    companion object {
        fun newInstance() = HomeFragment()
    }

    /**
     * Created once per HomeFragment; the order must match titles, since the adapter reads both
     * lists by the same position.
     */
    private val fragments = listOf<BaseFragment>(
        HomeFollowedFragment.newInstance(),
        HomeGroupSingleFragment.newInstance(),
        HomeTopicFragment.newInstance()
    )
    private val titles = listOf("关注", "圈子", "话题")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        // Pads the root by the status bar height so content starts below it; activity!! throws if
        // there is no host activity.
        requireView().findViewById<LinearLayout>(R.id.root).topPadding =
            ImmersionBar.getStatusBarHeight(activity!!)
        // With this behavior only the visible page is resumed, and the other pages stay merely
        // started.
        requireView().findViewById<ViewPager>(R.id.contentVP).adapter =
            Adapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments,
                titles)
        // A limit equal to the page count (3) keeps every page's fragment alive while swiping, so
        // none is torn down and recreated.
        requireView().findViewById<ViewPager>(R.id.contentVP).offscreenPageLimit = titles.size
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.contentVP))

        requireView().findViewById<ImageView>(R.id.searchIV).onClick {
            context?.startActivity<SearchActivity>("type" to SearchActivity.TYPE_ALL)
        }

        // The observer is bound to the fragment's own lifecycle and shows the tab cover exactly
        // while the category panel is showing.
        AppShare.homeGroupCateShowing.observe(LifecycleOwner { lifecycle }, Observer {
            requireView().findViewById<View>(R.id.tabCoverV).visibility = it.toVisibility()
        })

        // Tapping the cover closes the category panel unless it is in edit mode
        requireView().findViewById<View>(R.id.tabCoverV).onClick {
            // A null value does not equal false, so the panel stays open until editing has been
            // explicitly set to false.
            if (AppShare.homeGroupCateEditing.value == false) {
                // postValue delivers on the main thread later, and the observer above then hides
                // the cover.
                AppShare.homeGroupCateShowing.postValue(false)
            }
        }

        // Opens on index 1, the circle page, rather than the first tab.
        requireView().findViewById<ViewPager>(R.id.contentVP).currentItem = 1
    }

    class Adapter(fm: FragmentManager, behavior: Int, var fragments: List<BaseFragment>, var titles: List<String>) : FragmentPagerAdapter(fm, behavior) {
        /**
         * Returns the pre-built instances; FragmentPagerAdapter calls this only when the manager
         * holds no fragment for that position yet.
         */
        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getCount(): Int = fragments.size

        override fun getPageTitle(position: Int): CharSequence = titles[position]
    }

}
