/*
 * Lets the user pick a group from a list fetched from the network, then either publishes the item
 * being edited into that group or writes the choice back into the shared editing state and closes.
 * onCreate runs setup, which wires the clicks and an observer on AppShare.editingContent, and then
 * loadData, which fills the adapter and restores any earlier choice. Every assignment to selected
 * runs selectGroup, which redraws the screen while loading or in publish mode, and otherwise
 * commits the choice and finishes. isContent chooses between the content path and the
 * question-topic path.
 */
package cn.talneno.ui.content

import android.os.Bundle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.extensions.with
import cn.talneno.core.widget.SimpleToast
import cn.talneno.model.ContentEditing
import cn.talneno.model.Group
import cn.talneno.net.Net
import cn.talneno.ui.group.TopicCateActivity
import cn.talneno.ui.search.SearchActivity

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.activity_choose_group.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

class ChooseGroupActivity : BaseActivity() {

    /**
     * When true, a selection only updates this screen and publishing waits for a button tap; when
     * false, the first selection made after loading commits and closes.
     */
    val publish by bindExtra<Boolean>("publish")

    /**
     * Gates selectGroup: until this is true, selections only redraw and never commit or finish.
     */
    var dataLoaded = false

    /**
     * When true, the topic button opens CreateGroupActivity instead of TopicCateActivity.
     */
    var noneSelected = false

    /**
     * Assigning null through the cancel text also runs selectGroup, so outside publish mode it
     * still commits and closes once data is loaded.
     */
    var selected: Group? = null
        set(value) {
            field = value
            selectGroup()
        }

    /**
     * Evaluated once when the activity is constructed, so later changes to editingContent do not
     * switch the mode.
     */
    val isContent = AppShare.editingContent.value.isNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_group)
        setup()
        loadData()
    }

    private val adapter: SlimAdapter by lazy(ChooseGroupAdapterFactory(this))

    private fun setup() {
        titleTV.text = if (!isContent) {
            "选择提问的圈子"
        } else {
            "请选择一个圈子"
        }
        backIV.onClick { finish() }
        rightIV.imageResource = R.drawable._topic_search
        rightIV.visible()
        rightIV.onClick {
            startActivity<SearchActivity>("type" to SearchActivity.TYPE_GROUP)
        }
        // The search icon is fully transparent but still visible and clickable.
        rightIV.alpha = 0F
        rightTV.text = "取消"
        rightTV.textColor = resColor(R.color.accent)
        rightTV.onClick { selected = null }
        publishTV.onClick { publish() }
        publishLargeTV.onClick { publish() }
        publishTopicLL.onClick { publish() }
        topicTV.onClick {
            if (noneSelected) {
                startActivity<CreateGroupActivity>()
            } else {
                val localGroup = selected ?: return@onClick
                startActivity<TopicCateActivity>("with_none_option" to true, "id" to localGroup.id)
            }
        }
        topicLL.onClick {
            val localGroup = selected ?: return@onClick
            startActivity<TopicCateActivity>("with_none_option" to true, "id" to localGroup.id)
        }
        // Runs before data arrives, so it only redraws.
        selectGroup()
        // When the edited content changes, selects the listed group that owns its topic, or keeps
        // the current selection if none matches; this assignment goes through selectGroup like any
        // other.
        AppShare.editingContent.observe(LifecycleOwner { lifecycle }, Observer<ContentEditing> {
            if (adapter.data == null) {
                return@Observer
            }
            AppShare.editingContent.value?.topic?.let {
                selected = adapter.data.find { item ->
                    item is Group && item.id == it.localGroup?.id
                } as? Group ?: selected
            }
        })
    }

    private fun publish() {
        if (isContent) {
            val topic = AppShare.editingContent.value?.topic
            // Drops a saved topic that belongs to another group; for example, a topic whose
            // localGroup id is 5 is cleared when group 7 is selected.
            if (topic != null && topic.id.isNotEmpty() && (selected == null || topic.localGroup?.id != selected?.id)) {
                AppShare.editingContent.value?.topic = null
            }
            AppShare.editingContent.value?.group = selected
            ContentHelper.publishContent(this@ChooseGroupActivity) {
                finish()
            }
        } else {
            // A missing question text is sent as an empty string; on success the draft is cleared
            // and the server message is shown.
            val topic = AppShare.editingTopic.value ?: ""
            Net.addTopic(topic, selected?.id)
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext {
                    AppShare.editingTopic.postValue(null)
                    SimpleToast.show(it.data?.message)
                    super.finish()
                }
        }
    }

    private fun loadData() {
        Net.getGroups()
            .bindToLifecycle(this)
            .with(stateL) { loadData() }
            .subscribeNext {
                // Two non-group entries follow the groups, so every lookup filters on is Group.
                adapter.updateData(ArrayList<Any>().apply {
                    addAll(it.data ?: emptyList())
                    add(true)
                    add(System.currentTimeMillis().toString())
                })
                AppShare.editingContent.value?.group?.also { group ->
                    val result = it.data.orEmpty().any { group.id == it.id }
                    // Checking membership first keeps indexOfFirst from returning -1 and the cast
                    // from failing.
                    if (result) {
                        val index = adapter.data.indexOfFirst { it is Group && it.id == group.id }
                        selected = adapter.data[index] as Group
                        contentRV.scrollToPosition(index)
                    }
                }
                // Set only after the restore above, so restoring a group redraws instead of
                // committing and finishing.
                dataLoaded = true
            }
    }

    private fun selectGroup() {
        if (!dataLoaded || publish) {
            adapter.notifyDataSetChanged()
            publishLL.visibility = (isContent && (selected != null || noneSelected) && publish).toVisibility()
            publishTopicLL.visibility = (!isContent && (selected != null || noneSelected) && publish).toVisibility()
            publishDivider.visibility = (selected != null || noneSelected).toVisibility()
            topicTV.text = if (noneSelected) "建议增加圈子" else "参与话题话题"
            rightTV.visibility = (selected != null).toVisibility()
            rightIV.visibility = (selected == null).toVisibility()
            var topic = AppShare.editingContent.value?.topic
            // A topic is shown only if it belongs to the selected group.
            if (selected == null || topic?.localGroup?.id != selected?.id) {
                topic = null
            }
            topicLL.visibility = topic.isNotNull().toVisibility()
            topicNameTV.text = topic?.name
            topicTV.visibility = noneSelected.toVisibility()
            topicLL.gone()
            publishTV.visibility = noneSelected.toVisibility()
            publishLargeTV.visibility = noneSelected.toVisibilityReverse()
            if (noneSelected || selected.isNotNull()) {
                titleTV.text = "发布到哪个圈子"
            }
        } else {
            // Commit path: stores the group, clears a topic from another group, and raises
            // clearTopic.
            AppShare.editingContent.value?.group = selected
            val topic = AppShare.editingContent.value?.topic
            if (topic != null && topic.id.isNotEmpty() && (selected == null || topic.localGroup?.id != selected?.id)) {
                AppShare.editingContent.value?.topic = null
                PublishImageActivity.clearTopic = true
            }
            // Reposting the object that was changed in place notifies observers of the new group.
            AppShare.editingContent.postValue(AppShare.editingContent.value)
            finish()
        }
    }

    internal fun checkPublish() {}

}
