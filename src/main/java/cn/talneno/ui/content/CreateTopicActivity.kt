/*
 * Lets the user type topic text, see matching existing topics, and continue to choosing a group.
 * Every edit updates the length counter and the continue button at once. A topic search runs only
 * after typing pauses for 300 ms, and it fills a list whose rows highlight the typed text.
 * Continue stores the text in the shared AppShare.editingTopic holder before opening
 * ChooseGroupActivity. The screen closes when that holder is set to null, and finish asks for
 * confirmation while it still holds a draft.
 */
package cn.talneno.ui.content

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.onRXTextChanged
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.model.Topic
import cn.talneno.net.Net
import cn.talneno.ui.dialog.ConfirmDialog
import cn.talneno.ui.group.TopicDetailActivity
import cn.talneno.ui.search.SearchActivity
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_create_topic.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class CreateTopicActivity : BaseActivity() {
    /**
     * Built lazily on first use, which is the first search result or blank reset, and attached to
     * contentRV at that point.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create(SlimAdapterEx::class.java)
                .registerExtraSpace()
                .register<Topic>(R.layout.item_create_topic_item) { data, injector ->
                    val keyword = contentET.text.toString()
                    val name = data.name ?: ""
                    val ssb = SpannableStringBuilder(name)
                    // Highlight the first case-insensitive match of the typed text
                    val start = ssb.indexOf(keyword, 0, ignoreCase = true)
                    // A negative start means no match, so the name shows plain; for name "Kotlin
                    // Tips" and keyword "tips", start is 7 and the span covers 7 to 11.
                    if (start >= 0)
                        ssb.setSpan(ForegroundColorSpan(resColor(R.color.accent)), start, start + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    injector.text(R.id.text, ssb)
                            .clicked(R.id.item) {
                                startActivity<TopicDetailActivity>("id" to data.id)
                            }
                }
                .attachTo(contentRV.apply { layoutManager = LinearLayoutManager(context) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_topic)
        setup()
    }

    private fun setup() {
        AppShare.editingTopic.value
        cancelTV.onClick {
            finish()
        }
        publishTV.onClick {
            // Storing the draft first lets the next screen read it, and it makes finish prompt
            // from now on.
            AppShare.editingTopic.value = contentET.text.toString()
            startActivity<ChooseGroupActivity>("publish" to true)
        }
        AppShare.editingTopic.observe(this, Observer {
            // A null value means the draft was cleared elsewhere, so finish closes without the
            // dialog.
            if (it == null) {
                finish()
            }
        })
        onRXTextChanged(contentET) {
            onContentChange()
        }
        // throttleWithTimeout emits only once 300 ms pass with no further edit, so fast typing
        // triggers one search.
        RxTextView.afterTextChangeEvents(contentET)
                .throttleWithTimeout(300, TimeUnit.MILLISECONDS)
                .bindToLifecycle(this)
                .asNet()
                .subscribeNext {
                    searchTopics()
                }
    }

    private fun onContentChange() {
        val content = contentET.text.toString()
        contentCountTV.text = "${content.length}/30"
        publishTV.isEnabled = contentET.text.isNotEmpty()
        publishTV.text = "继续"
    }

    private fun searchTopics() {
        val keyword = contentET.text.toString()
        // Blank input hides and empties the list without a request.
        if (keyword.isBlank()) {
            contentLL.gone()
            adapter.updateData(arrayListOf<Topic>())
            return
        }
        Net.search(SearchActivity.TYPE_TOPIC, keyword, 1)
                .bindToLifecycle(this)
                .subscribeNext {
                    // A missing payload counts as empty, which hides contentLL.
                    val list = it.data?.data ?: emptyList()
                    adapter.updateData(list)
                    contentLL.visibility = list.isNotEmpty().toVisibility()
                }
    }

    override fun finish() {
        if (AppShare.editingTopic.value != null) {
            // Only a positive answer closes the screen; a negative answer leaves it open.
            ConfirmDialog().show(supportFragmentManager, "取消后编辑的内容会丢失，确认取消吗？") {
                if (it) super.finish()
            }
        } else {
            super.finish()
        }
    }
}
