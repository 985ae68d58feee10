package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.core.extensions.imageRadius
import cn.talneno.model.Topic
import cn.talneno.ui.group.TopicDetailActivity

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.startActivity

class TopicItemInjector(private val factory: HomeFollowedFragmentTopicsAdapterClosure2): SlimInjector<Topic> {

    override fun onInject(data: Topic, injector: IViewInjector<*>) {
        injector.text(R.id.nameTV, data.name)
            .imageRadius(R.id.coverIV, data.cover?.thumbS ?: "", 4, R.drawable.holder_4)
            .clicked(R.id.item) {
                factory.fragment.context?.startActivity<TopicDetailActivity>("id" to data.id)
            }
    }
}
