/*
 * Binds one Topic into a row: title, author name and avatar, plus two click targets that open the
 * image publishing screen for the topic or its detail screen by id, both through the owning
 * adapter's fragment context.
 */
package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.extension.imageAvatar
import cn.talneno.model.Topic
import cn.talneno.ui.content.PublishImageActivity
import cn.talneno.ui.group.TopicDetailActivity

import org.jetbrains.anko.startActivity

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal class AnswerItemInjector(private val owner: AnswerAdapterInit) : SlimInjector<Topic> {
    override fun onInject(data: Topic, injector: IViewInjector<out IViewInjector<*>>) {
        injector.text(R.id.titleTV, data.name)
                .text(R.id.nameTV, data.user?.name)
                .imageAvatar(R.id.avatarV, data.user)
                .clicked(R.id.actionTV) { owner.fragment.context?.let { PublishImageActivity.start(it, null, data) } }
                .clicked(R.id.item) { owner.fragment.context?.startActivity<TopicDetailActivity>("id" to data.id) }
    }
}
