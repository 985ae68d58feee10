/*
 * Builds the user center pager: two tabs, each a UserCenterContentsFragment for fragment.id, with
 * the second created with the liked argument.
 */
package cn.talneno.ui.usercenter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

internal class UserCenterPagerAdapterInit(private val fragment: UserCenterFragment) : () -> FragmentPagerAdapter {

    /**
     * With this behavior only the visible page is resumed; the other pages stay started.
     */
    override fun invoke(): FragmentPagerAdapter = object : FragmentPagerAdapter(fragment.childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        val titles = listOf("动态", "赞过")

        override fun getItem(position: Int): Fragment =
                when (position) {
                    0 -> UserCenterContentsFragment.newInstance(fragment.id)
                    1 -> UserCenterContentsFragment.newInstance(fragment.id, "liked")
                    else -> UserCenterContentsFragment.newInstance(fragment.id)
                }

        // Only 0 and 1 are valid positions, because titles has exactly two entries.
        override fun getPageTitle(position: Int): CharSequence = titles[position]

        // This must match the size of titles, because getPageTitle reads titles by position.
        override fun getCount() = 2
    }
}
