/*
 * Models a notification whose target and source arrive as untyped values and turns them into typed
 * content, comment or inform objects by serializing them to JSON with Core.gson and parsing the
 * result back. navigate and getLocalContentData both prefer the embedded content field and fall
 * back to parsing target only when it is null. navigate opens a content detail screen or routes to
 * an inform link, and getLocalContentData builds the image and text for a list row.
 */
package cn.talneno.model

import android.content.Context

import cn.talneno.Router
import cn.talneno.core.Core
import cn.talneno.core.model.User
import cn.talneno.core.widget.SimpleToast
import cn.talneno.ui.content.ContentDetailActivity

import org.jetbrains.anko.startActivity

data class Notification(
    val id: String,
    val fromUser: User?,
    val type: String?,
    var readAt: String?,
    val targetType: String?,
    val target: Any?,
    val sourceType: String?,
    val source: Any?,
    val content: Content?,
    val createdAt: String?) {

    companion object {
        const val TypeAt = "at"
        const val TypeComment = "comment"
        const val TypeInform = "inform"
        const val TypeLike = "like"


        /**
         * Any type outside the four constants gets an empty title.
         */
        fun getTitle(type: String): String {
            return when (type) {
                Notification.TypeInform -> "通知"
                Notification.TypeAt -> "@我"
                Notification.TypeLike -> "赞"
                Notification.TypeComment -> "评论"
                else -> ""
            }
        }


    }
    fun navigate(context: Context?) {
        if (context == null) return
        // A non-inform notification with no resolvable content shows a toast but does not return,
        // so the inform lookup below can still run.
        val targetContent = this.content ?: getLocalTargetContent()
        if (this.type != TypeInform) {
            if (targetContent == null) {
                SimpleToast.show("该动态已被删除")
            }
        }
        // When content resolves, the detail screen opens and the method returns before any inform
        // routing.
        targetContent?.let {
            // the id may arrive as a decimal string such as "12.0"
            context.startActivity<ContentDetailActivity>("id" to it.id.toDouble().toLong().toString())
            return
        }


        // Routing follows the parsed inform's link and does nothing when parsing yields null.
        val targetInform = getLocalTargetInform()
        targetInform?.let { Router.navigate(context, it.link) }
    }

    fun getLocalTargetContent(): Content? {
        if (this.targetType != "content") {
            return null
        }
        try {

            // Round-tripping through JSON turns a map-shaped target into a Content, and a parse
            // failure is printed and yields null.
            return Core.gson.fromJson(Core.gson.toJson(target), Content::class.java)
        }
        catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    fun getLocalTargetComment(): Comment? {
        if (this.targetType != "comment") {
            return null
        }
        try {

            return Core.gson.fromJson(Core.gson.toJson(target), Comment::class.java)
        }
        catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Unlike the other getters, this one makes no targetType check, so the result depends only on
     * whether target parses.
     */
    fun getLocalTargetInform(): Inform? {
       try {
           return Core.gson.fromJson(Core.gson.toJson(target), Inform::class.java)
       }
       catch (e: Throwable) {
           e.printStackTrace()
       }
        return null
    }

    fun getLocalSourceComment(): Comment? {
        if (this.sourceType != "comment") {
            return null
        }
        try {
            return Core.gson.fromJson(Core.gson.toJson(source), Comment::class.java)
        }
        catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The map always has exactly the keys "image" and "detail", and each is an empty string when
     * nothing resolves.
     */
    fun getLocalContentData(): Map<String, String> {
        val map = hashMapOf<String, String>()

        var actionText = ""
        val targetContent = this.content ?: getLocalTargetContent()
        // The content cover is the default image, and inform notifications replace it with the
        // inform's image.
        var image = targetContent?.localNotificationCover ?: ""
        when(this.type) {
            Notification.TypeInform -> {
                image = getLocalTargetInform()?.image ?: ""
                actionText = getLocalTargetInform()?.detail ?: ""
            }
            Notification.TypeLike -> {
                // A like on any other target type leaves actionText empty.
                when (this.targetType) {
                    "content" -> actionText = "赞了你的动态"
                    "comment" -> actionText = "赞了你的评论"
                }
            }
            Notification.TypeComment, Notification.TypeAt -> {
                // Comment and at notifications take their text from the source comment, which is
                // empty when sourceType is not "comment".
                actionText = getLocalSourceComment()?.detail ?: ""
            }
        }
        map["image"] = image
        map["detail"] = actionText
        return map
    }
}
