/*
 * Binds a Topic row with a counts line and a tap that opens the topic detail. It also fills a list
 * of hot content entries, each opening its own content detail.
 */
package cn.talneno.extension

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import cn.talneno.R
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.model.Topic
import cn.talneno.ui.content.ContentDetailActivity
import cn.talneno.ui.group.TopicDetailActivity

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

internal class TopicInjector(private val context: Context?): SlimInjector<Topic> {

    override fun onInject(data: Topic, injector: IViewInjector<*>) {
        var followerText = "${data.contentCount} 条动态 · ${data.followerCount} 人关注"
        // A zero content count replaces the counts line with a placeholder. For example, 0
        // contents and 5 followers still shows the placeholder.
        if (data.contentCount == 0) {
            followerText = "还没有人参与话题"
        }
        injector
            .text(R.id.nameTV, data.name)
            .text(R.id.followerTV, followerText)
            .clicked(R.id.item) {
                // The context is nullable, so with no context the tap does nothing.
                context?.startActivity<TopicDetailActivity>("id" to data.id)
            }
            .with<LinearLayout>(R.id.hotLL) {
                // Bound views can be reused for another topic, so earlier hot entries are cleared
                // before this topic's entries are added.
                it.removeAllViews()
                data.hotContents?.forEachIndexed { _, content ->
                    val view = LayoutInflater.from(context).inflate(R.layout.item_topic_list_item_hot, it, false)
                    view.findViewById<TextView>(R.id.likeCountTV).text = content.likeCount.toString()
                    view.findViewById<TextView>(R.id.contentTV).text = content.text
                    view.onClick {
                        context?.startActivity<ContentDetailActivity>("id" to content.id)
                    }
                    it.addView(view)
                }
                // Visibility is set after the loop from whether hotContents is null or empty,
                // through toVisibilityReverse.
                it.visibility = data.hotContents.isNullOrEmpty().toVisibilityReverse()
            }
    }
}
