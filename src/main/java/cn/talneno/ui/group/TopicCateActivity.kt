/*
 * Shows a two-list picker: groups in one list and the topics of the selected group in the other.
 * Cached groups are shown at once, then a network load replaces the cache and fills both lists
 * again. Each assignment to selected rebuilds the topic list through selectGroup. With
 * with_none_option set, a tap writes the topic and its group into the shared editing content and
 * posts it again, which the observer from setup turns into closing the screen. Otherwise a tap
 * opens the topic's detail screen.
 */
package cn.talneno.ui.group

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.with
import cn.talneno.model.Group
import cn.talneno.model.Topic
import cn.talneno.net.Net
import cn.talneno.ui.search.SearchActivity
import com.gturedi.views.StatefulLayout
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class TopicCateActivity : BaseActivity() {

    val id: String by bindExtra("id")
    val withNoneOption: Boolean by bindExtra("with_none_option")

    /**
     * The setter runs selectGroup on every assignment, including null and the group already
     * selected.
     */
    var selected: Group? = null
        set(value) {
            field = value
            selectGroup()
        }

    /**
     * 第一次editingContent.value改变不应该退出本Activity
     * 但后续是要的
     */
    var ignore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_topic_cate)

        setup()

        loadData()

    }

    private fun setup() {
        findViewById<TextView>(R.id.titleTV).text = "话题广场"
        findViewById<ImageView>(R.id.backIV).onClick {
            finish()
        }
        findViewById<ImageView>(R.id.rightIV).imageResource = R.drawable._topic_search
        findViewById<ImageView>(R.id.rightIV).visible()
        findViewById<ImageView>(R.id.rightIV).onClick {
            startActivity<SearchActivity>("type" to SearchActivity.TYPE_TOPIC)
        }

        // The first callback only clears ignore, and each later one closes the screen, so the post
        // from onSelectTopic returns to the caller.
        AppShare.editingContent.observe(this, Observer {
            if (ignore) {
                ignore = false
            } else {
                finish()
            }
        })
    }

    private fun loadData() {

        // Reads the shared cache, not a parameter. It selects the first group if no group matches
        // id, and leaves selected null if the cache is empty.
        val inflate = {

            val datas = AppShare.groupsCache
            cateAdapter.updateData(datas)

            // 优先选中与传入id对应的分组，否则选第一个
            val old =
                AppShare.groupsCache.firstOrNull { it.id == id }
            selected = old ?: datas.firstOrNull()
        }

        // When the cache already has data it is shown at once, and !loaded is then false when
        // passed to with.
        val loaded = if (AppShare.groupsCache.isNullOrEmpty()) {
            false
        } else {
            inflate()
            true
        }
        Net.getTopics(withNoneOption)
            .bindUntilEvent(this, ActivityEvent.DESTROY)
            .with(findViewById<StatefulLayout>(R.id.stateL), null, !loaded) {
                // The retry runs the whole load again, including the cache check.
                loadData()
            }
            .subscribeNext {
                // Clearing before adding means the cache holds only the latest response, and a
                // null data field leaves it empty.
                AppShare.groupsCache.clear()
                AppShare.groupsCache.addAll(it.data ?: listOf())
                inflate()
            }

    }

    private val cateAdapter: SlimAdapter by lazy {
        SlimAdapter.create()
            .register<Group>(R.layout.item_group) { data, injector ->
                injector.text(R.id.titleTV, data.name)
                    .selected(R.id.titleTV, selected == data)
                    .clicked(R.id.item) {
                        // The rows rebind on a later layout pass, when selected already holds the
                        // tapped group, so the highlight moves to it.
                        cateAdapter.notifyDataSetChanged()
                        selected = data
                    }
            }
            .attachTo(findViewById<RecyclerView>(R.id.cateRV).apply {
                layoutManager = LinearLayoutManager(context)
            })
    }

    private fun selectGroup() {
        // indexOf compares with equals. A missing group or null data gives -1, and index 0 is
        // never scrolled to because of the > 0 check.
        val position = cateAdapter.data?.indexOf(selected) ?: -1
        if (position > 0) {
            findViewById<RecyclerView>(R.id.cateRV).scrollToPosition(position)
        }

        // 时间戳字符串作为“不选择话题”一项的占位数据
        topicAdapter.updateData(
            listOfNotNull(
                if (withNoneOption) System.currentTimeMillis().toString() else null
            ).plus(
                selected?.topics ?: emptyList()
            )
        )
        // Each new topic list starts from its top.
        findViewById<RecyclerView>(R.id.contentRV).scrollToPosition(0)
    }

    private fun onSelectTopic(it: Topic?) {
        if (withNoneOption) {
            // If the editing value is null, these assignments are skipped but the post still
            // happens. Choosing none clears the topic and keeps the previous group.
            AppShare.editingContent.value?.topic = it
            if (it != null) {
                AppShare.editingContent.value?.group = it.group
            }
            AppShare.editingContent.postValue(AppShare.editingContent.value)
        } else if (it != null) {
            // Without the none option, a null topic does nothing.
            startActivity<TopicDetailActivity>("id" to it.id)
        }
    }

    private val topicAdapter: SlimAdapter by lazy {
        SlimAdapter.create()
            .register<Topic>(R.layout.item_search_topic) { data, injector ->
                injector.text(R.id.tagTV, data.name)
                    .text(R.id.textTV, "${data.contentCount} 条动态")
                    .clicked(R.id.item) {
                        onSelectTopic(data)
                    }
            }
            .register<String>(R.layout.item_topic_none) { _, injector ->
                injector.clicked(R.id.titleTV) {
                    onSelectTopic(null)
                }
            }
            .attachTo(findViewById<RecyclerView>(R.id.contentRV).apply {
                layoutManager = LinearLayoutManager(context)
            })
    }
}
