/*
 * Shows a user's profile page: a collapsing header with a blurred and a circular avatar, counts,
 * signature, verification and up to three group chips, above a two-tab pager. setup() runs on each
 * view creation and wires the toolbar, tab badges, click handlers and bus subscriptions.
 * onResume() then calls loadData(), which fetches the user and assigns the user property, whose
 * setter calls inflateUser() to fill the views. The id field is copied from the argument in
 * setup() and shared by the click handlers, loadData() and isMe().
 */
package cn.talneno.ui.usercenter

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import cn.talneno.R
import cn.talneno.bus.FollowEvent
import cn.talneno.core.Core
import cn.talneno.core.bus.SessionChangeEvent
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.bindArgument
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.invisible
import cn.talneno.core.extensions.isMe
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.visible
import cn.talneno.core.model.User
import cn.talneno.core.store.Session
import cn.talneno.core.store.getSession
import cn.talneno.core.ui.BaseFragment
import cn.talneno.image.ContentImagePreviewActivity
import cn.talneno.net.Net
import cn.talneno.ui.dialog.ShareDialog
import cn.talneno.extension.followUser
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_user_center.*
import kotlinx.android.synthetic.main.fragment_user_center.view.*
import kotlinx.android.synthetic.main.item_tab_usercenter.view.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class UserCenterFragment : BaseFragment() {
    /**
     * Read from the arguments that newInstance writes under the keys "id" and "back".
     */
    val idParam: String by bindArgument("id")
    val back: Boolean by bindArgument("back")
    var id = ""
    /**
     * Any non-null assignment re-renders every header view; assigning null leaves the previous
     * user on screen.
     */
    var user: User? = null
        set(value) {
            field = value
            value?.let { inflateUser(value) }

        }

    val adapter: FragmentPagerAdapter by lazy(UserCenterPagerAdapterInit(this))
    /**
     * Badge views of tab 0 and tab 1, in that order; cleared and refilled in setup so a recreated
     * view does not keep entries from the old one.
     */
    val badges = ArrayList<TextView>()

    companion object {
        // The default id is the session user's id, or empty without a session, in which case
        // onResume never loads anything.
        fun newInstance(id: String = (Session.current?.user?.id).orEmpty(), back: Boolean = false): UserCenterFragment {
            val fragment = UserCenterFragment()

            val bundle = Bundle()
            bundle.putString("id", id)
            bundle.putBoolean("back", back)

            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_user_center, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    /**
     * False whenever there is no session, because id is never null and cannot equal a null id.
     */
    fun isMe() = id == Session.current?.user?.id


    private fun setup() {
        // id stays empty until the view exists, so onResume before this point skips loading.
        id = idParam
        val actionRL = view!!.findViewById<RelativeLayout>(R.id.actionRL)
        with(actionRL) {
            setBackgroundColor(resColor(R.color.transparent))

            backIV.invisible()
            titleTV.invisible()

            rightIV.setImageResource(R.drawable._content_share)
            // Does nothing until a user has been loaded.
            rightIV.onClick {
                user?.apply {
                    ShareDialog().show(childFragmentManager, this)

                }
            }
            rightIV.setColorFilter(resColor(R.color.white))
            rightIV.visible()

            // The back icon stays invisible unless the back argument is true.
            if (back) {
                backIV.visible()
                backIV.onClick {
                    activity?.finish()
                }

            }
        }

        // Push the toolbar below the status bar
        val params = view!!.findViewById<Toolbar>(R.id.toolbar).layoutParams as FrameLayout.LayoutParams

        params.topMargin = Core.statusBarHeight
        view!!.findViewById<Toolbar>(R.id.toolbar).layoutParams = params

        // Collapsed style applies when the visible height (height plus the negative offset) drops
        // below the scrim trigger; for example, with height 600, trigger 200 and offset -450, 150
        // < 200 gives a white bar with black icons. Offsets that arrive while the fragment is not
        // resumed are ignored.
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            if (!isResumed) return@OnOffsetChangedListener
            if (collapsingToolbarLayout.height + verticalOffset < collapsingToolbarLayout.scrimVisibleHeightTrigger) {
                toolbarDivider.visibility = View.VISIBLE

                coverFL.alpha = 0f
                actionRL.apply {
                    setBackgroundColor(resColor(R.color.white))
                    titleTV.visible()
                    rightIV.setColorFilter(resColor(R.color.black))
                    backIV.setColorFilter(resColor(R.color.black))
                }

            } else {
                toolbarDivider.visibility = View.GONE

                coverFL.alpha = 1f
                actionRL.apply {
                    setBackgroundColor(resColor(R.color.transparent))
                    titleTV.gone()
                    rightIV.setColorFilter(resColor(R.color.white))
                    backIV.setColorFilter(resColor(R.color.white))
                }

            }
        })

        contentVP.adapter = adapter
        view!!.findViewById<TabLayout>(R.id.tabL).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.contentVP))
        badges.clear()

        // Tabs exist only after setupWithViewPager, so the custom tab views must be attached after
        // that call.
        view!!.findViewById<TabLayout>(R.id.tabL).getTabAt(0)?.apply {
            val v = LayoutInflater.from(context).inflate(R.layout.item_tab_usercenter, null)
            badges.add(v.badgeTV)
            this.customView = v
        }


        view!!.findViewById<TabLayout>(R.id.tabL).getTabAt(1)?.apply {
            val v = LayoutInflater.from(context).inflate(R.layout.item_tab_usercenter, null)
            badges.add(v.badgeTV)
            this.customView = v
        }


        followCountTV.onClick {
            context?.startActivity<FollowingUserActivity>("id" to id)
        }

        // Prefix labels forward their taps to the count views so both open the same list.
        followPrefixTV.onClick { followCountTV.callOnClick() }

        followedCountTV.onClick {
            context?.startActivity<FollowedActivity>("id" to id)
        }
        followedPrefixTV.onClick { followedCountTV.callOnClick() }

        viewCountTV.onClick {
            context?.startActivity<VisitorActivity>("id" to id)
        }
        viewCountPrefixTV.onClick { viewCountTV.callOnClick() }

        // Hidden until inflateUser shows it for the own profile.
        accountTV.gone()
        accountTV.onClick {
            context?.startActivity<AccountActivity>()
        }

        chatIV.onClick(OpenChatClick(this))

        followIV.onClick {
            if (it == null) return@onClick
            // Requests the opposite of the current state; an unloaded user counts as not followed,
            // so the first tap follows.
            it.followUser(!(user?.isFollowed ?: false), id)
        }

        // Updates the cached flag and re-renders; with no user loaded nothing changes.
        onRXEvent(FollowEvent::class.java) {
            user?.isFollowed = it.follow
            user?.apply { inflateUser(this) }
        }

        onRXEvent(SessionChangeEvent::class.java, ShowSessionUserListener(this))
    }

    /**
     * An empty type writes badge 0 and any other type writes badge 1; callers must wait until
     * setup has filled both badges.
     */
    fun updateContentCounts(type: String, count: Int) {
        return if (type.isEmpty()) {
            badges[0].text = count.toString()
        } else {
            badges[1].text = count.toString()
        }
    }

    override fun onResume() {
        super.onResume()
        // A blank id means no profile to fetch.
        if (id.isNotBlank()) loadData()
    }

    private fun loadData() {
        var id = this.id
        // Falls back to the session user's id when the local copy is empty.
        if (id.isEmpty()) id = context?.getSession()?.user?.id.orEmpty()

        // Shows the session user at once while the request runs, but only if nothing is displayed
        // yet.
        if (id.isMe && user == null) {
            user = context?.getSession()?.user
        }

        // bindToLifecycle ends the subscription with the fragment, so a late response does not
        // touch destroyed views.
        Net.getUserDetail(id, true)
                .bindToLifecycle(this)
                .subscribeNext {
                    it.data?.apply {
                        if (isMe()) {
                            // isMe() being true implies a current session, so the !! holds; the
                            // local token is carried over before Session.open replaces the stored
                            // user.
                            this.localToken = Session.current!!.user.localToken
                            Session.open(this)
                        }
                        user = this
                    }
                }
    }


    private fun inflateUser(user: User) {
        val actionRL = view!!.findViewById<RelativeLayout>(R.id.actionRL)
        with(actionRL) {
            titleTV.text = if (this@UserCenterFragment.id.isMe) "个人主页" else user.name
        }

        // The bitmap is handed to the listener, which produces the blurred backdrop; the circular
        // avatar is loaded separately below.
        Glide.with(this)
                .asBitmap()
                .load(user.avatar)
                .centerCrop()
                .addListener(BlurAvatarListener(this))
                .into(blurIV)

        Glide.with(this)
                .load(user.avatar)
                .transform(CircleCrop())
                .into(avatarIV)

        avatarIV.onClick {
            // A null avatar is passed as an empty string so the list always has one entry.
            ContentImagePreviewActivity.start(it.context, arrayListOf(user.avatar ?: ""), 0, avatarIV, System.currentTimeMillis(), false)
        }

        nameTV.text = user.name

        followCountTV.text = user.followingCount.toString()
        followedCountTV.text = user.followerCount.toString()
        viewCountTV.text = user.viewCount.toString()

        // The placeholder appears only for a null intro; an empty intro shows blank text, though
        // both get the dimmed colour.
        descTV.text = if (user.intro == null) {
            "签名也很重要"
        } else {
            user.intro
        }
        descTV.setTextColor(if (user.intro.isNullOrEmpty()) {
            Color.parseColor("#80ffffff")
        } else {
            resColor(R.color.white)
        })

        // Follow and chat are hidden on one's own profile, where the account entry is shown
        // instead.
        followIV.visibility = isMe().toVisibilityReverse()
        followIV.isSelected = user.isFollowed
        chatIV.visibility = isMe().toVisibilityReverse()
        accountTV.visibility = (isMe()).toVisibility()


        // The verification row is shown only for the type "talent".
        verificationLL.visibility = (user.verificationType == "talent").toVisibility()
        verificationTV.text = user.verificationTitle

        // Clearing first stops repeated inflateUser calls from stacking duplicate chips.
        groupsLL.removeAllViews()
        groupsLL.visibility = (!user.groups.isNullOrEmpty()).toVisibility()
        // Only the first three groups are shown
        user.groups?.forEachIndexed { index, map ->
            if (index < 3) {
                // Inflating against groupsLL without attaching gives LinearLayout params, so the
                // margin cast works; the first chip has no left margin and later ones get 5dp.
                val v = layoutInflater.inflate(R.layout.item_user_center_group, groupsLL, false)
                v.apply {
                    (layoutParams as LinearLayout.LayoutParams).leftMargin = if (index == 0) 0.asDp() else 5.asDp()

                    (this as TextView).text = map["name"].toString()
                    this.onClick(OpenGroupClick(map, this@UserCenterFragment))
                }

                groupsLL.addView(v)
            }
        }
    }

}
