/*
 * Called by a lazy property to build the topic list adapter. It registers a row layout for each
 * item kind and attaches the adapter to the fragment's list with a linear layout, so the view must
 * already exist.
 */
package cn.talneno.ui.home

import androidx.recyclerview.widget.LinearLayoutManager

import cn.talneno.R

import kotlinx.android.synthetic.main.fragment_home_topic.view.*

import net.idik.lib.slimadapter.SlimAdapter

internal class TopicAdapterInit(internal val fragment: HomeTopicFragment) : Function0<SlimAdapter> {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
                .register(R.layout.item_home_topic_topic, HomeTopicItemInjector(this))
                .register(R.layout.item_home_topic_answer, AnswerTopicsInjector(this))
                .attachTo(fragment.requireView().contentRV.apply { layoutManager = LinearLayoutManager(context) })
    }
}
