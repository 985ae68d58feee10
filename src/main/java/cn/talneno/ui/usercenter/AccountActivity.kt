/*
 * Shows the signed-in user's account page and links to their profile, follow lists, topics and
 * settings. Each resume first fills the header from the cached session user, then fetches fresh
 * details, writes them back into the session and fills the header again. The background is a
 * blurred copy of the avatar, drawn over a transparent status bar. A session-change event closes
 * the screen once the session is gone, so every path assumes a session exists when it runs.
 */
package cn.talneno.ui.usercenter

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.FrameLayout

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.Core
import cn.talneno.core.bus.SessionChangeEvent
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.model.User
import cn.talneno.core.store.Session
import cn.talneno.core.store.getSession
import cn.talneno.net.Net
import cn.talneno.ui.im.FeedbackActivity
import cn.talneno.ui.setting.SettingActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.gyf.immersionbar.ImmersionBar
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_account.*
import kotlinx.android.synthetic.main.activity_account.view.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class AccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        setup()
    }

    private fun setup() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .init()

        // The status bar is transparent, so the action bar is pushed down by its height to avoid
        // sitting under it.
        actionRL.layoutParams = (actionRL.layoutParams as FrameLayout.LayoutParams).apply {
            topMargin = Core.statusBarHeight
        }

        backIV.setColorFilter(resColor(R.color.white))

        // Captured once, so the click handlers below keep this user's id even after later
        // refreshes; a missing session crashes here.
        val user = getSession(this)!!.user

        actionRL.apply {
            elevation = 0f
            setBackgroundColor(resColor(R.color.transparent))
            backIV.onClick { finish() }
            titleTV.text = "我的账户"
            titleTV.setTextColor(resColor(R.color.white))
        }

        contentLL.onClick {
            startActivity<UserCenterActivity>("id" to user.id)
        }

        followLL.onClick {
            startActivity<FollowingUserActivity>("id" to user.id)
        }

        fansLL.onClick {
            startActivity<FollowedActivity>("id" to user.id)
        }

        homeTV.onClick {
            startActivity<UserCenterActivity>("id" to user.id)
        }

        editTV.onClick {
            startActivity<EditProfileActivity>()
        }

        businessTV.onClick {
            startActivity<BusinessApplyActivity>()
        }

        settingTV.onClick {
            startActivity<SettingActivity>()
        }

        feedbackTV.onClick {
            startActivity<FeedbackActivity>()
        }

        // Unlike the others, this reads the session at click time.
        topicTV.onClick {
            startActivity<FollowingActivity>("id" to getSession(this)!!.user.id)
        }

        // Closes the page after a logout elsewhere, before any later getSession(this)!! call can
        // fail.
        onRXEvent(this, SessionChangeEvent::class.java) {
            if (getSession(this) == null) {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        // Cached data is shown at once so the header is never blank while the request runs.
        inflateUser(getSession(this)!!.user)

        // bindToLifecycle ends the subscription with the activity, so the callback doesn't touch
        // views after destruction.
        Net.getUserDetail(getSession(this)!!.user.id).bindToLifecycle(this).subscribeNext {
            // A null payload keeps the cached values on screen.
            if (it.data != null) {
                // The local token is carried over from the current session so replacing the stored
                // user keeps it.
                it.data.localToken = Session.current!!.user.localToken
                Session.open(it.data)
                inflateUser(it.data)
            }
        }
    }

    private fun inflateUser(user: User) {
        Glide.with(this)
            .asBitmap()
            .load(user.avatar)
            .centerCrop()
            .addListener(object : RequestListener<Bitmap?> {
                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The blurred bitmap is drawn here, so Glide must not set the plain one
                    blurIV.post {
                        // Sampling 6 shrinks the bitmap six times before blurring, so a 600-pixel
                        // avatar is blurred at 100 pixels, which is cheaper and softens it
                        // further.
                        Blurry.with(this@AccountActivity)
                            .radius(25)
                            .sampling(6)
                            .animate(0)
                            .from(resource!!)
                            .into(blurIV)
                    }
                    return true
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide handle the failure on blurIV itself.
                    return false
                }
            })
            .into(blurIV)

        // A separate request for the round avatar, independent of the blurred background request.
        Glide.with(this)
            .load(user.avatar)
            .transform(CircleCrop())
            .into(avatarIV)

        nameTV.text = user.name
        contentCountTV.text = user.contentCount.toString()
        followCountTV.text = user.followingCount.toString()
        fansCountTV.text = user.followerCount.toString()
    }

}
