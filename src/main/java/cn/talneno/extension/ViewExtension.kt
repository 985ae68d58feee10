/*
 * Binds contents, topics, searched users and visitors to SlimAdapter item layouts, and wires their
 * clicks to detail screens, the share dialog, and follow and like actions. Each register function
 * returns the adapter, so registrations can be chained. Actions that change server state go
 * through sessionAction, which runs them only when the view's context has a session and otherwise
 * starts authentication. like disables its view while Net.toggleLike runs, re-enables it when the
 * request terminates, and on success posts a LikeEvent on RxBus.
 */
package cn.talneno.extension

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import cn.talneno.AppShare
import cn.talneno.R
import cn.talneno.bus.LikeEvent
import cn.talneno.bus.StartAuthEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.image
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.model.User
import cn.talneno.core.model.isMe
import cn.talneno.core.net.result.NetResult
import cn.talneno.core.store.session
import cn.talneno.core.ui.RxActivity
import cn.talneno.helper.AuthHelper
import cn.talneno.model.Content
import cn.talneno.model.Topic
import cn.talneno.model.Visitor
import cn.talneno.net.Net
import cn.talneno.ui.content.ContentDetailActivity
import cn.talneno.ui.content.ContentHelper
import cn.talneno.ui.content.comment.CommentActivity
import cn.talneno.ui.dialog.ShareDialog
import cn.talneno.ui.group.TopicDetailActivity
import cn.talneno.ui.usercenter.UserCenterActivity
import cn.talneno.utils.DateUtils

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.startActivity

/**
 * hideIfFollow also hides the follow button for users already followed; by default only the own
 * user's button is hidden.
 */
fun SlimAdapter.registerContent(context: Context?, hideIfFollow: Boolean = false): SlimAdapter =
        register<Content>(R.layout.item_content, SlimInjector { data, injector ->
            injector.clicked(R.id.itemContent, View.OnClickListener {
                context?.startActivity<ContentDetailActivity>("id" to data.id)
            }).clicked(R.id.itemContentImage, View.OnClickListener {
                context?.startActivity<ContentDetailActivity>("id" to data.id)
            })
            injector.text(R.id.userNameTV, data.user?.name)
                    .text(R.id.userDescTV, "${data.viewCount}次浏览 · ${data.location?.name}".removeSuffix("null").removeSuffix(" · "))
                    .imageAvatar(R.id.userAvatarIV, data.user)
                    .visibility(R.id.userTalentIV, data.user.localIsTalent.toVisibility())
                    .selected(R.id.userFollowIV, data.user?.isFollowed == true)
                    // Hidden for the own user, and for followed users when hideIfFollow is set
                    .visibility(R.id.userFollowIV, (data.user.isMe() || (data.user?.isFollowed == true && hideIfFollow)).toVisibilityReverse())
                    .clicked(R.id.userFollowIV, FollowContentUserClickListener(data))
                    .clicked(R.id.userAvatarIV, View.OnClickListener {
                        data.user?.navigate(context)
                    })
                    .clicked(R.id.userNameTV, View.OnClickListener {
                        data.user?.navigate(context)
                    })
            injector.with(R.id.itemContentImage, IViewInjector.Action<ViewGroup> {
                // Inside this lambda, this is the SlimAdapter receiver, so its hash code is passed
                // as a string and the item's position in the adapter's data list is passed too;
                // indexOf gives -1 if the item is not in the list.
                ContentHelper.inflateContentDetail(it, data, this.hashCode().toString(), this.data.indexOf(data))
            })
            injector.clicked(R.id.itemContentForward, ForwardClickToContentListener(injector))
            injector.with(R.id.itemContentForward, IViewInjector.Action<ViewGroup> {
                // Marks the root content as forwarded before it is inflated into the forward
                // container; this changes the model object on every bind.
                data.rootContent?.localIsForward = true
                ContentHelper.inflateContentDetail(it, data.rootContent, this.hashCode().toString())
            })
            injector.clicked(R.id.itemContentForward, View.OnClickListener {
                // Falls back to an empty id when there is no root content.
                context?.startActivity<ContentDetailActivity>("id" to (data.rootContent?.id ?: ""))
            })
            injector.text(R.id.commentCountTV, "${data.commentCount}")
                    .text(R.id.likeCountTV, "${data.likeCount}")
                    .selected(R.id.likeBtn, data.isLiked)
                    .clicked(R.id.shareIv, View.OnClickListener {
                        (context as? FragmentActivity)?.let {
                            ShareDialog().show(it.supportFragmentManager, data)
                        }
                    })
                    .clicked(R.id.commentIv, View.OnClickListener {
                        context?.startActivity<CommentActivity>("id" to data.id)
                    })
                    .clicked(R.id.likeBtn, LikeContentClickListener(data))
        })


fun SlimAdapter.registerTopic(context: Context?): SlimAdapter =
        register<Topic>(R.layout.item_topic_list_item, TopicInjector(context))

fun SlimAdapter.registerTopicSearch(context: Context?): SlimAdapter =
        register(R.layout.item_search_topic, SlimInjector { data: Topic, injector ->
            val countString = "${data.contentCount} 条动态"
            injector.text(R.id.itemTitleTV, data.name)
                    .text(R.id.itemContentTV, countString)
                    .clicked(R.id.item, View.OnClickListener {
                        // When a content is being edited, picking a topic sets both its topic and
                        // the topic's group. Posting the same object back then notifies the
                        // LiveData's observers instead of opening the topic screen.
                        if (AppShare.editingContent.value.isNotNull()) {
                            AppShare.editingContent.value?.topic = data
                            AppShare.editingContent.value?.group = data.group
                            AppShare.editingContent.postValue(AppShare.editingContent.value)
                        } else {
                            context?.startActivity<TopicDetailActivity>("id" to data.id)
                        }

                    })
        })

fun SlimAdapter.registerUserSearch(context: Context?): SlimAdapter =
        register(R.layout.item_search_user, SlimInjector { user: User, injector ->
            val desc = if (user.intro.isNullOrBlank()) "" else "｜${user.intro}"
            injector.imageAvatar(R.id.avatarIV, user)
                    .visibility(R.id.userTalentIV, user.localIsTalent.toVisibility())
                    .text(R.id.itemTitleTV, user.name)
                    .text(R.id.itemContentTV, "${user.followerCount}粉丝$desc")
                    .selected(R.id.followBtn, user.isFollowed)
                    .clicked(R.id.followBtn, FollowSearchedUserClickListener(user))
                    .clicked(R.id.item, View.OnClickListener {
                        context?.startActivity<UserCenterActivity>("id" to user.id)
                    })
        })


fun SlimAdapter.registerSimpleUser(context: Context?): SlimAdapter =
        register(R.layout.item_search_simple_user, SimpleUserInjector)

fun SlimAdapter.registerVisitor(context: Context?): SlimAdapter = register(R.layout.item_search_user, SlimInjector { visitor: Visitor, injector ->
    val user = visitor.data
    injector.imageAvatar(R.id.avatarIV, user)
            .text(R.id.itemTitleTV, user?.name)
            .text(R.id.itemContentTV, DateUtils.getYMHMString(visitor.createdAt ?: "", "/") + "来过")
            .selected(R.id.followBtn, user?.isFollowed == true)
            .clicked(R.id.followBtn, FollowVisitorClickListener(user))
            .clicked(R.id.item, View.OnClickListener {
                context?.startActivity<UserCenterActivity>("id" to (user?.id ?: ""))
            })
})

fun IViewInjector<*>.imageAvatar(id: Int, user: User?): IViewInjector<*> {
    // Falls back to the launcher icon when either the user or its avatar is null.
    return image(id, user?.avatar ?: R.mipmap.ic_launcher, true, 0, true, R.drawable.holder_round)
}

fun User.navigate(context: Context?) {
    // Does nothing when the context is null.
    context?.startActivity<UserCenterActivity>("id" to id)
}

fun View.followUser(follow: Boolean, id: String) {
    // Following needs a logged-in session, so the action is wrapped in sessionAction.
    this.sessionAction(FollowUserAction(this, follow, id))
}

// Runs the action when a session exists, otherwise starts authentication
fun View?.sessionAction(action: () -> Unit) {
    // A null view does nothing, and when no session exists the action is not run, even after
    // authentication starts.
    this?.run {
        if (context.session == null) {
            (context as? RxActivity).let {
                if (it == null) {
                    RxBus.defaultBus.post(StartAuthEvent())
                } else {
                    AuthHelper.auth(it)
                }
            }
        } else {
            action()
        }
    }
}

/**
 * The type string is sent to Net.toggleLike and also carried in the posted LikeEvent.
 */
fun View.likeContent(liked: Boolean, id: String) = like(liked, id, "content")

fun View.likeComment(liked: Boolean, id: String) = like(liked, id, "comment")

fun View.like(liked: Boolean, id: String, type: String) = this.sessionAction {
    // Disabling the view blocks repeat taps while the request is in flight.
    isEnabled = false
    // The request is bound to the view's lifecycle, and errors are shown as a toast. The view is
    // re-enabled whether the request succeeds or fails.
    Net.toggleLike(type, id)
            .bindToLifecycle(this)
            .toastOnError()
            .doAfterTerminate { isEnabled = true }
            .subscribeNext { _: NetResult<Any> ->
                RxBus.defaultBus.post(LikeEvent(liked, id, type))
            }
}
