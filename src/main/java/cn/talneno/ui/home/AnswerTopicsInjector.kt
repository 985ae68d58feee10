/*
 * Binds an AnswerTopics row by putting the fragment's shared answer adapter, reached through the
 * owning TopicAdapterInit, into the row's nested RecyclerView. A view with no adapter yet gets a
 * horizontal layout and the data; later binds only redraw.
 */
package cn.talneno.ui.home

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.wrapper.ExtraSpace

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal class AnswerTopicsInjector(private val owner: TopicAdapterInit) : SlimInjector<HomeTopicFragment.AnswerTopics> {
    override fun onInject(data: HomeTopicFragment.AnswerTopics, injector: IViewInjector<out IViewInjector<*>>) {
        injector.with(R.id.recyclerView, object : IViewInjector.Action<RecyclerView> {
            override fun action(view: RecyclerView) {
                if (view.adapter == null) {
                    view.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
                    owner.fragment.answerAdapter.attachTo(view)
                    owner.fragment.answerAdapter.updateData(arrayListOf<Any>().apply {
                        addAll(data.data)
                        // The trailing 16dp ExtraSpace relies on the extra-space type that
                        // AnswerAdapterInit registers on the answer adapter.
                        add(ExtraSpace(16.asDp, true))
                    })
                } else {
                    // Redraws the items already loaded; the data passed to this bind is not
                    // applied again.
                    view.adapter!!.notifyDataSetChanged()
                }
            }
        })
    }
}
