/*
 * Shows the home topics in a refreshable list that is filled from one reply. Each load can clear
 * the held list, then rebuilds it with the waiting-for-answer topics grouped into one entry among
 * the recommended ones, and passes it to the adapter. The adapters are built lazily and need the
 * view to exist first. Pull-to-refresh reloads from scratch and shows a toast that says whether
 * the first topic changed.
 */
package cn.talneno.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.talneno.R
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.with
import cn.talneno.core.ui.BaseFragment
import cn.talneno.core.widget.SimpleToast
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.model.Topic
import cn.talneno.net.Net

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.fragment_home_topic.view.*

class HomeTopicFragment : BaseFragment() {
    // Built on first access, and its initializer looks up the list inside the view, so it must not
    // be read before onViewCreated.
    private val adapter by lazy(TopicAdapterInit(this))
    internal val answerAdapter by lazy(AnswerAdapterInit(this))
    var page = 0
    var data = arrayListOf<Any>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home_topic, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        requireView().refreshL.setOnRefreshListener { loadData(true, true) }
        requireView().refreshL.setOnLoadMoreListener { loadData() }
        loadData(true)
    }

    private fun loadData(refresh: Boolean = false, fromRefresh: Boolean = false) {
        if (refresh) page = 0

        Net.getHomeTopics()
                .bindToLifecycle(this)
                .with(view?.stateL, view?.refreshL) { loadData(true) }
                .subscribeNext {
                    if (fromRefresh) {
                        val id = it.data?.recommendTopics?.firstOrNull()?.id
                        // Read before the clear below, so this is the first topic still shown from
                        // the previous load.
                        val topic = data.filterIsInstance<Topic>().firstOrNull()
                        SimpleToast.showRefreshComplete(id != topic?.id)
                    }

                    page++
                    view?.refreshL?.setNoMoreData(true) // the topics come whole, in one reply
                    if (refresh) data.clear()

                    val recommend = it.data?.recommendTopics ?: emptyList()
                    val wait = it.data?.waitForAnswerTopics ?: emptyList()
                    if (recommend.isNotEmpty()) {
                        // Waiting-for-answer topics are shown after the first two recommended topics
                        data.addAll(recommend.take(2))
                        // With 5 recommended and 3 waiting topics, the list becomes r0, r1, then
                        // one AnswerTopics entry holding all 3, then r2, r3, r4. With no
                        // recommended topics nothing is added, and the waiting topics are left out
                        // too.
                        if (wait.isNotEmpty()) data.add(AnswerTopics(wait))
                        data.addAll(recommend.drop(2))
                        if (refresh && data.isEmpty()) data.add(EmptyWrapper())
                    }
                    adapter.updateData(data)
                }
    }

    companion object {
        fun newInstance() = HomeTopicFragment()
    }

    data class AnswerTopics(val data: List<Topic>)
}
