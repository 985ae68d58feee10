package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.core.extensions.imageRadius
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.extension.imageAvatar
import cn.talneno.model.Topic
import cn.talneno.ui.group.TopicDetailActivity

import org.jetbrains.anko.startActivity

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal class TopicItemInjector(private val owner: TopicAdapterInit) : SlimInjector<Topic> {
    override fun onInject(data: Topic, injector: IViewInjector<out IViewInjector<*>>) {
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
