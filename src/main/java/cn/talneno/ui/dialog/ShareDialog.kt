/*
 * Shows a bottom sheet of share, snapshot, forward and report actions for one resource object, and
 * turns that resource into a share payload for third-party targets. The caller passes the resource
 * to show. When the view is created, setup reads it to choose which items are visible. Each share
 * button hands the resource to the companion's shareToThird with a numeric target code.
 * shareToThird builds an image or web ShareObj by resource type, replaces an http thumbnail with a
 * file downloaded through Glide, then calls ShareManager.share and runs the caller's action when a
 * state is reported.
 */
package cn.talneno.ui.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

import cn.talneno.R
import cn.talneno.core.Core
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.isVisible
import cn.talneno.core.extensions.resString
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.model.User
import cn.talneno.core.ui.BaseBottomDialogFragment
import cn.talneno.core.widget.SimpleToast
import cn.talneno.extension.sessionAction
import cn.talneno.model.Content
import cn.talneno.model.Group
import cn.talneno.model.Topic
import cn.talneno.ui.content.ForwardActivity
import cn.talneno.ui.content.SimpleSnapshotActivity

import com.bumptech.glide.Glide
import com.zfy.social.core.listener.OnShareStateListener
import com.zfy.social.core.manager.ShareManager
import com.zfy.social.core.model.ShareObj
import com.zfy.social.core.model.ShareResult
import com.zfy.social.core.model.SocialError

import io.reactivex.Observable

import java.io.File

import kotlinx.android.synthetic.main.dialog_share.view.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class ShareDialog : BaseBottomDialogFragment() {

    /**
     * Assigned by show. In shareToThird only a File, Content, Topic, Group or User yields a
     * payload, so for any other type the share buttons do nothing and the dialog stays open.
     */
    var resource: Any? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setup runs after the superclass has built the view, because every step reads child views
        // through requireView.
        setup()
    }

    private fun setup() {
        requireView().snapshotTV.visibility = (resource is Content).toVisibility()

        // forwardTV's handler casts resource to Content, so its visibility must keep using this
        // same check.
        requireView().forwardTV.visibility = (resource is Content).toVisibility()


        requireView().reportTV.visibility = (resource is Content || resource is User).toVisibility()

        // Non-content resources use the alternate QQ Zone and report items
        if (resource !is Content) {
            // The alternate report item becomes visible only when reportTV was visible, which for
            // a non-Content resource means a User; for a Topic or Group, reportTV is already gone
            // here.
            requireView().qqZoneTTV.visible()
            requireView().qqZoneTV.gone()
            if (requireView().reportTV.isVisible()) {
                requireView().reportTV.gone()
                requireView().reportTTV.visible()
            }
        }

        requireView().snapshotTV.onClick {
            dismiss()
            // The resource is serialized with Core.gson and passed under the key "content"; the
            // dialog is dismissed first.
            context?.startActivity<SimpleSnapshotActivity>("content" to Core.gson.toJson(resource))
        }

        requireView().circleTV.onClick {
            // Codes passed are 303 here, 302 for friendsTV, 300 for qqTV and 301 for qqZoneTV. The
            // same codes pick the name in the not-installed toast: 302 and 303 share one name, 300
            // and 301 the other.
            shareToThird(303, resource, context) {
                // dismissAllowingStateLoss does not throw if the host has already saved its state
                // by the time the share callback runs.
                dismissAllowingStateLoss()
            }
        }

        requireView().friendsTV.onClick {
            shareToThird(302, resource, context) {
                dismissAllowingStateLoss()
            }
        }

        requireView().qqTV.onClick {
            shareToThird(300, resource, context) {
                dismissAllowingStateLoss()
            }
        }

        requireView().qqZoneTV.onClick {
            shareToThird(301, resource, context) {
                dismissAllowingStateLoss()
            }
        }

        requireView().qqZoneTTV.onClick {
            // The alternate items only forward the click, so each pair shares one handler.
            requireView().qqZoneTV.callOnClick()
        }

        requireView().forwardTV.onClick {
            // The forward runs inside sessionAction. The cast to Content holds because forwardTV
            // is shown only for Content.
            it.sessionAction {
                dismiss()
                context?.let { context -> ForwardActivity.start(context, this@ShareDialog.resource as Content) }
            }
        }

        requireView().reportTV.onClick(ReportClick(this))

        requireView().reportTTV.onClick {
            requireView().reportTV.callOnClick()
        }
    }

    fun show(manager: FragmentManager, resource: Any) {
        // resource is assigned after super.show returns. setup reads it later, when the view is
        // created.
        super.show(manager)
        this.resource = resource
    }

    override val layoutRes: Int get() {
        return R.layout.dialog_share
    }

    companion object {

        /**
         * The payload title, summary and icon depend on the type. For example, a Topic with
         * followerCount 12 gets the summary "12人关注" and the title name, a dash, then the app name.
         */
        fun shareToThird(target: Int, resource: Any?, context: Context?, action: () -> Unit) {
            var shareObj: ShareObj? = null
            if (resource is File) {
                // A File is shared as an image by its absolute path, with no title or link.
                shareObj = ShareObj.buildImageObj(resource.absolutePath)
            } else {
                if (resource is Content) {
                    val title = "「${resource.user?.name}」的动态"
                    val summary = resource.text ?: ""
                    val iconUrl = resource.localNotificationCover
                    shareObj = ShareObj.buildWebObj(title, summary, iconUrl, resource.shareUrl)
                } else if (resource is Topic) {
                    val title = "${resource.name}—${resString(R.string.app_name)}"
                    val summary = "${resource.followerCount}人关注"
                    val iconUrl = resource.backgroundImage?.thumbS ?: ""
                    shareObj = ShareObj.buildWebObj(title, summary, iconUrl, resource.shareUrl)
                } else if (resource is Group) {
                    val title = "${resource.name}—${resString(R.string.app_name)}"
                    val summary = resource.description.toString()
                    val iconUrl = resource.backgroudImage?.thumbS ?: ""
                    shareObj = ShareObj.buildWebObj(title, summary, iconUrl, resource.shareUrl)
                } else if (resource is User) {
                    val title = "${resource.name} 的主页—${resString(R.string.app_name)}"
                    val summary = resource.intro ?: ""
                    val iconUrl = resource.avatar ?: ""
                    shareObj = ShareObj.buildWebObj(title, summary, iconUrl, resource.shareUrl)
                }
            }

            // When no payload was built, nothing is shared and action is never called.
            shareObj?.let {
                Observable.just(it)
                        .map { t: ShareObj ->
                            t.apply {
                                val sharePath = t.thumbImagePath
                                // Only thumbnails starting with "http" are downloaded; a local
                                // path or an empty value is left unchanged.
                                if (!sharePath.isNullOrEmpty() && sharePath.startsWith("http")) {
                                    try {
                                        // submit().get() blocks the calling thread until Glide has
                                        // the file, and the cached file's path replaces the URL.
                                        thumbImagePath = Glide.with(context!!).asFile().load(t.thumbImagePath).submit().get().absolutePath
                                    } catch (t: Throwable) {
                                        t.printStackTrace()
                                        // On any download failure the thumbnail is dropped, so the
                                        // share still goes ahead without it.
                                        thumbImagePath = null
                                    }
                                }
                            }
                        }
                        .asNet()
                        .subscribeNext {
                            ShareManager.share(target, it, object : OnShareStateListener {
                                override fun onState(activity: Activity?, result: ShareResult?) {
                                    // action runs on every reported state, success or error,
                                    // before the error check.
                                    action()
                                    if (result?.error?.code == SocialError.CODE_NOT_INSTALL) {
                                        // Any code other than 300 to 303 keeps this default name.
                                        var name = "应用"
                                        when (target) {
                                            302 -> {
                                                name = "微信"
                                            }
                                            303 -> {
                                                name = "微信"
                                            }
                                            300 -> {
                                                name = "QQ"
                                            }
                                            301 -> {
                                                name = "QQ"
                                            }
                                        }
                                        SimpleToast.show("您没有安装$name")
                                    }
                                }
                            })
                        }

            }

        }

    }
}
