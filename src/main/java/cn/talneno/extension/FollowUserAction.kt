/*
 * Sends a follow or unfollow request for one user id, asking for confirmation before unfollowing.
 */
package cn.talneno.extension

import android.view.View

import androidx.fragment.app.FragmentActivity

import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.net.Net
import cn.talneno.ui.dialog.ConfirmDialog

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

internal class FollowUserAction(private val view: View, private val follow: Boolean, private val id: String): () -> Unit {

    override fun invoke() {
        // The request is wrapped so it can run at once or only after the dialog confirms. Errors
        // show a toast, and success goes to PostFollowEventCallback.
        val func: () -> Unit = {
            Net.follow(follow, id)
                .bindToLifecycle(view)
                .toastOnError()
                .subscribeNext(PostFollowEventCallback(follow, id))
        }
        // Unfollowing asks for confirmation first
        if (!follow) {
            val context = view.context
            // Without a FragmentActivity context no dialog can be shown, so the unfollow never
            // runs.
            if (context is FragmentActivity) {
                ConfirmDialog().show(context.supportFragmentManager, "取消关注将不再收到该用户的动态更新", onSelect = RunIfConfirmedCallback(func))
            }
        } else {
            func()
        }
    }
}
