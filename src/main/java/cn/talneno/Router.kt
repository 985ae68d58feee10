/*
 * Turns an in-app link into a screen. A link under the configured user, topic or content URL opens
 * the matching screen, with the rest of the link as its id. Any other link starting with http,
 * including https, opens in WebActivity with an empty title.
 */
package cn.talneno

import android.content.Context

import cn.talneno.config.Config
import cn.talneno.ui.common.WebActivity
import cn.talneno.ui.content.ContentDetailActivity
import cn.talneno.ui.group.TopicDetailActivity
import cn.talneno.ui.usercenter.UserCenterActivity

import org.jetbrains.anko.startActivity

/**
 * 描述: 打开应用内链接 (横幅、通知、启动时的深度链接)：用户、话题、动态的链接进入对应界面，其他网页链接用 WebActivity 打开
 */
object Router {

    fun navigate(context: Context?, link: String?) {
        if (context == null || link.isNullOrBlank()) return
        val info = Config.info
        when {
            link.startsWith(info.userUrl) -> context.startActivity<UserCenterActivity>("id" to link.removePrefix(info.userUrl))
            link.startsWith(info.topicUrl) -> context.startActivity<TopicDetailActivity>("id" to link.removePrefix(info.topicUrl))
            link.startsWith(info.contentUrl) -> context.startActivity<ContentDetailActivity>("id" to link.removePrefix(info.contentUrl))
            link.startsWith("http") -> context.startActivity<WebActivity>("url" to link, "title" to "")
        }
    }
}
