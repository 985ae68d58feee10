/*
 * Builds the SlimAdapter for Topic rows on the home group screen, run when the caller invokes this
 * object. Each row shows the topic name and a rounded cover. Tapping it opens TopicDetailActivity
 * with the topic id, using the given fragment's context.
 */
package cn.talneno.ui.home

import android.view.View

import cn.talneno.R
import cn.talneno.core.extensions.imageRadius
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.model.Topic
import cn.talneno.ui.group.TopicDetailActivity

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.startActivity

internal class HomeGroupTopicsAdapterInit(val fragment: HomeGroupFragment) : () -> SlimAdapter {

    override fun invoke(): SlimAdapter {
        // 创建适配器实例
        return SlimAdapter.create().registerExtraSpace()
                .register<Topic>(R.layout.item_home_followed_topic) { data, injector ->
                    injector
                            .text(R.id.nameTV, data.name)
                            .imageRadius(R.id.coverIV, data.cover?.thumbS ?: "", 4, R.drawable.holder_4)
                            .clicked(R.id.item, View.OnClickListener {
                                // Context is null once the fragment is detached, so a late tap
                                // opens nothing.
                                fragment.context?.startActivity<TopicDetailActivity>("id" to data.id)
                            })
                }
    }
}
