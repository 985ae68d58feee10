/*
 * Shows a paged list of the topics the signed-in user follows, with a header button that opens
 * topic search. Pull-to-refresh and load-more both go through loadData, which requests page + 1
 * and merges the results into the shared data list before handing it to the adapter. The page
 * field counts the pages loaded so far, and refreshing resets it.
 */
package cn.talneno.ui.group

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.registerEmpty
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.with
import cn.talneno.core.store.getSession
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.extension.registerTopic
import cn.talneno.net.Net
import cn.talneno.ui.search.SearchActivity

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.activity_topic_list.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class TopicListActivity : BaseActivity() {

    var page: Int = 0
    val data = arrayListOf<Any>()

    /**
     * Built lazily on the first updateData call, so contentRV already exists after setContentView.
     */
    private val adapter by lazy {
        SlimAdapter.create()
                .registerEmpty()
                .registerTopic(this)
                .attachTo(contentRV.apply {
                    layoutManager = LinearLayoutManager(context)
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic_list)
        setup()
    }

    private fun setup() {

        titleTV.text = "关注的话题"
        backIV.onClick { finish() }
        rightIV.imageResource = R.drawable._topic_search
        rightIV.visible()
        rightIV.onClick { startActivity<SearchActivity>("type" to SearchActivity.TYPE_TOPIC) }

        refreshL.setOnRefreshListener { loadData(true) }
        refreshL.setOnLoadMoreListener { loadData() }

        loadData(true)
    }

    /**
     * After two successful loads, page is 2 and load-more requests page 3; a refresh resets page
     * to 0, so it requests page 1.
     */
    private fun loadData(refresh: Boolean = false) {
        if (refresh) {
            page = 0
        }
        // With no session, an empty user id is sent.
        Net.getFollowingTopics(getSession()?.user?.id ?: "", null, page + 1)
                .bindToLifecycle(this)
                .with(stateL, refreshL) { loadData() }
                .subscribeNext {
                    // Advances only on a successful response.
                    page++
                    refreshL.setNoMoreData(it.data == null || !it.data.hasMore)
                    // On refresh, the old items are cleared before new ones are added; entries
                    // whose inner data is null are dropped.
                    data.apply { if (refresh) clear() }
                            .addAll((it.data?.data?.map { it.data } ?: emptyList()).filterNotNull())
                    // The empty placeholder is added only when a refresh returns nothing, never on
                    // load-more.
                    if (refresh && data.isEmpty())
                        data.add(EmptyWrapper())
                    adapter.updateData(data)
                }
    }

}
