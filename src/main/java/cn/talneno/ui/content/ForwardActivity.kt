/*
 * Lets the user forward a content item with text added. start() puts a ContentEditing, marked as a
 * forward and as a comment, into the shared AppShare.editingContent holder, then opens the screen.
 * Every later read goes through getContent(). Publishing sends that holder to Net.publishContent,
 * then announces the new item and opens its detail page, while finish() clears the holder.
 */
package cn.talneno.ui.content

import android.content.Context
import android.os.Bundle
import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ContentModifiedEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.onRXTextChanged
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.withLoading
import cn.talneno.model.Content
import cn.talneno.model.ContentEditing
import cn.talneno.net.Net
import cn.talneno.ui.dialog.ConfirmDialog
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_forward.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class ForwardActivity : BaseActivity() {

    companion object {
        fun start(context: Context, content: Content) {
            val editingContent = AppShare.editingContent
            val editing = ContentEditing()
            editing.content = content
            editing.content?.localIsForward = true
            editing.asComment = true
            // The holder must be filled before the activity starts, because getContent()
            // dereferences it with !! and would throw otherwise.
            editingContent.value = editing
            context.startActivity<ForwardActivity>()
            (context as? BaseActivity)?.overridePendingTransition(R.anim.in_bottom, R.anim.empty)
        }
    }

    fun getContent(): ContentEditing {
        return AppShare.editingContent.value!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward)
        setup()
    }

    private fun setup() {
        cancelTV.onClick {
            finish()
        }
        publishTV.onClick {
            publish()
        }
        onRXTextChanged(contentET) {
            // The counter only reports length, so 12 typed characters show "12/200". Publishing is
            // enabled for any non-empty text.
            contentCountTV.text = "${it.length}/200"
            updatePublishState()
        }
        commentLL.isSelected = true //默认勾选同时评论
        commentLL.onClick {
            it.isSelected = !it.isSelected
            // Toggling keeps asComment in step with the row, starting from the true value set in
            // start().
            getContent().asComment = it.isSelected
        }
        ContentHelper.inflateContentDetail(itemContentContent, getContent().content, System.currentTimeMillis().toString())
        contentET.setText(getContent().text)
        contentET.setSelection(contentET.text.length)
    }

    private fun updatePublishState() {
        publishTV.isEnabled = contentET.text.isNotEmpty()
    }

    override fun finish() {
        // Clearing the holder with postValue queues the reset to the main thread, after the exit
        // animation is requested.
        val end = {
            super.finish()
            overridePendingTransition(R.anim.empty, R.anim.out_bottom)
            AppShare.editingContent.postValue(null)
        }
        // Empty text closes at once. Otherwise the screen closes only if the dialog's callback
        // reports confirmation.
        if (contentET.text.isNullOrEmpty()) {
            end()
        } else {
            val dialog = ConfirmDialog()
            dialog.show(supportFragmentManager, "取消后编辑的内容会丢失，确认取消吗？") {
                if (it) {
                    end()
                }
            }
        }
    }

    private fun publish() {
        getContent().text = contentET.text.toString()
        Net.publishContent(getContent())
                .bindToLifecycle(this)
                .withLoading(this).toastOnError().subscribeNext { result ->
                    AppShare.editingContent.value = null
                    // When the response has no data, no event is posted and no detail page opens,
                    // but the screen still closes.
                    result.data?.let {
                        RxBus.defaultBus.post(ContentModifiedEvent(it.id, false))
                        startActivity<ContentDetailActivity>("id" to it.id)
                    }
                    contentET.text.clear() // 已发布：关闭时不再询问
                    finish()
                }
    }

}
