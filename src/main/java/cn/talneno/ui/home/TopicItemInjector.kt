/*
 * Holds two binders for Topic rows. TopicItemInjector fills a small topic cell with the topic's
 * name and a rounded cover thumbnail. HomeTopicItemInjector fills a larger card from the topic's
 * hot content: author name, avatar, text, and a cover image whose visibility depends on whether
 * that cover is blank. Tapping either one opens the topic detail screen, passing the topic id.
 */
package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.core.extensions.imageRadius
import cn.talneno.model.Topic
import cn.talneno.ui.group.TopicDetailActivity
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.extension.imageAvatar

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.startActivity

class TopicItemInjector(private val factory: FollowedTopicsAdapterInit): SlimInjector<Topic> {

    override fun onInject(data: Topic, injector: IViewInjector<*>) {
        injector.text(R.id.nameTV, data.name)
            .imageRadius(R.id.coverIV, data.cover?.thumbS ?: "", 4, R.drawable.holder_4)
            .clicked(R.id.item) {
                // If the fragment's context is null, the launch is skipped; otherwise the topic id
                // is passed as the "id" extra.
                factory.fragment.context?.startActivity<TopicDetailActivity>("id" to data.id)
            }
    }
}

internal class HomeTopicItemInjector(private val owner: TopicAdapterInit) : SlimInjector<Topic> {
    override fun onInject(data: Topic, injector: IViewInjector<out IViewInjector<*>>) {
        // Every hot-content field is read through a safe call, so a topic without hot content
        // binds with a null name and text and a blank cover.
        val user = data.hotContent?.user
        injector.text(R.id.titleTV, data.name)
                .text(R.id.nameTV, user?.name)
                .imageAvatar(R.id.avatarV, user)
                .text(R.id.contentTV, data.hotContent?.text)
                .visibility(R.id.contentImageV, data.hotContent?.localNotificationCover.isNullOrBlank().toVisibilityReverse())
                .imageRadius(R.id.contentImageV, data.hotContent?.localNotificationCover ?: "", 4)
                .clicked(R.id.item) { owner.fragment.context?.startActivity<TopicDetailActivity>("id" to data.id) }
    }
}
