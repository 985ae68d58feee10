/*
 * Shows recommended users in a ViewPager, three per page, all preselected, and lets the user
 * untick some before following the rest in one batch request. loadData fills users and selected,
 * refreshes the adapter, builds one indicator dot per page and updates the next button. Each page
 * selection sets currentPage, which highlights the matching dot. Tapping a row toggles that user
 * in selected and refreshes its follow icon and the button text. commit follows the selected ids
 * and then finishes the activity.
 */
package cn.talneno.ui.auth

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.core.view.get
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.isVisible
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.model.User
import cn.talneno.net.Net

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.activity_sign_in_recommend_user.*

import org.jetbrains.anko.onClick

class SigninRecommendUserActivity: BaseActivity() {
    /**
     * The setter calls onPageChanged on every assignment, so the indicator dots follow the page
     * chosen in onPageSelected.
     */
    var currentPage = 0
        set(value) {
            field = value
            onPageChanged()
        }
    // The last page may hold fewer than perPage users
    val pageCount: Int
        get() = (users.size + perPage - 1) / perPage
    /**
     * pageCount uses this for ceiling division: 7 users give (7 + 2) / 3 = 3 pages.
     */
    val perPage = 3
    /**
     * Users to follow on commit. It starts as every loaded user and is toggled by row taps, so
     * contains and remove depend on User equality.
     */
    val selected = ArrayList<User>()
    val users = ArrayList<User>()
    /**
     * getCount reads pageCount on each call, so notifyDataSetChanged after loading picks up the
     * new page count.
     */
    val adapter: PagerAdapter by lazy { object : PagerAdapter() {
        override fun getCount(): Int {
            return pageCount
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Each page key is the LinearLayout that instantiateItem returns, so a view matches
            // only itself.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = LinearLayout(container.context)
            layout.orientation = LinearLayout.VERTICAL
            layout.gravity = Gravity.BOTTOM
            // With 7 users, position 2 gives pos = 6 and size = min(7, 9) = 7, so the last page
            // holds one user.
            val pos = position * perPage
            val size = Math.min(users.size, pos + perPage)
            val subUsers = users.subList(pos, size)
            for (user in subUsers) {
                val layoutView = layoutInflater.inflate(R.layout.item_signin_recommend_user, layout, false)
                Glide.with(layoutView).load(user.avatar).transform(CircleCrop()).placeholder(R.drawable.holder_round).into(layoutView.findViewById<ImageView>(R.id.avatarIV))
                layoutView.findViewById<LinearLayout>(R.id.verificationLL).visibility = (user.verificationType == "talent").toVisibility()
                layoutView.findViewById<TextView>(R.id.verificationTV).text = user.verificationTitle
                // The top spacer collapses to 0 when the verification badge shows and is 6dp
                // otherwise.
                layoutView.findViewById<Space>(R.id.topS).layoutParams.height = if (layoutView.findViewById<LinearLayout>(R.id.verificationLL).isVisible()) 0 else 6.asDp()
                layoutView.findViewById<TextView>(R.id.nameTV).text = user.name
                layoutView.findViewById<TextView>(R.id.descTV).text = "${user.followerCount}粉丝 | ${user.contentCount}动态"
                layoutView.findViewById<TextView>(R.id.introTV).text = if (user.intro.isNullOrEmpty()) "~" else user.intro
                // The icon is set from selected rather than assumed, so a rebuilt page keeps
                // earlier toggles.
                layoutView.findViewById<ImageView>(R.id.followIV).isSelected = selected.contains(user)
                layoutView.onClick {
                    // Taps remove a selected user or add an unselected one, then refresh the icon
                    // and the next button.
                    if (selected.contains(user)) selected.remove(user) else selected.add(user)
                    layoutView.findViewById<ImageView>(R.id.followIV).isSelected = selected.contains(user)
                    onSelectChange()
                }
                layout.addView(layoutView)
            }
            container.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in_recommend_user)
        setup()
        loadData()
    }

    private fun setup() {
        nextTV.onClick {
            commit()
        }
        // Keeps up to two pages on each side of the current one alive in the pager.
        contentVP.offscreenPageLimit = 2
        contentVP.adapter = adapter
        contentVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                currentPage = position
            }
        })
    }

    /**
     * Clears old dots first so repeated calls don't stack them, then adds one 7dp dot per page,
     * with no right margin on the last.
     */
    private fun inflateIndicator() {
        indicatorLL.removeAllViews()
        (0 until pageCount).forEach {
            val view = View(this)
            view.setBackgroundResource(R.drawable.recommend_user_indicator)
            val layoutParams = LinearLayout.LayoutParams(7.asDp(), 7.asDp())
            layoutParams.rightMargin = if (it == pageCount - 1) 0 else 9.asDp()
            indicatorLL.addView(view, layoutParams)
        }
    }

    private fun onPageChanged() {
        for (i in 0 until indicatorLL.childCount) {
            indicatorLL[i].isSelected = i == currentPage
        }
    }

    private fun loadData() {
        Net.getRecommendUsers().with(stateL) {
            loadData()
        }.bindToLifecycle(this).subscribeNext {
            // A null data list is treated as empty, leaving zero pages and no selection.
            users.addAll(it.data ?: listOf())
            // Every recommended user starts selected.
            selected.addAll(users)
            adapter.notifyDataSetChanged()
            // Dots must exist before onPageChanged runs, or no dot would be highlighted for the
            // current page.
            inflateIndicator()
            onPageChanged()
            onSelectChange()
        }
    }

    private fun onSelectChange() {
        nextTV.isSelected = selected.isNotEmpty()
        // The count prefix appears only when at least one user is selected.
        nextTV.text = if (selected.isEmpty()) "准备好了" else "（已选${selected.size}个）准备好了"
    }

    private fun commit() {
        val ids = selected.map { it.id }
        val onFollowed = { finish() }
        // With nothing selected, the activity finishes without a request. Otherwise it finishes
        // only after followBatch emits a result.
        if (ids.isEmpty()) onFollowed() else Net.followBatch(ids).bindToLifecycle(this).withLoading(this).toastOnError().subscribeNext {
            onFollowed()
        }
    }
}
