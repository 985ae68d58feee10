/*
 * Gathers a feedback or report: the type extra selects the title, hint, header and reason list.
 * The user writes text, picks reasons and adds up to five images. The picker returns images
 * through an ImagePickEvent with code report; they are appended to images, and inflateImage
 * rebuilds the adapter list. The two injectors send add and delete taps back here. Commit uploads
 * the images one at a time, then sends a single report. The submit state lives in isCommitEnable,
 * whose setter restyles rightTV.
 */
package cn.talneno.ui.im

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ImagePickEvent
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.widget.SimpleToast
import cn.talneno.core.wrapper.ExtraSpace
import cn.talneno.image.ImagePickerActivity
import cn.talneno.image.entity.LocalMedia
import cn.talneno.net.Net
import cn.talneno.ui.dialog.ConfirmDialog
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_feedback.*
import kotlinx.android.synthetic.main.item_feedback.view.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import java.io.File

class FeedbackActivity : BaseActivity() {
    val id: String? by bindExtra("id")
    val type: String? by bindExtra("type") // "", user, content or chat_conversation
    /**
     * Each table is read with type, or "" when type is null. A type absent from a table gives null
     * there, and inflateOptions then shows no reasons.
     */
    val optionsByType = hashMapOf(
            "" to listOf("产品建议", "程序错误"),
            "user" to listOf("信息骚扰", "色情", "侵权行为", "诈骗行为"),
            "content" to listOf("色情", "欺诈", "虚假信息", "涉嫌侵权", "违法犯罪"),
            "chat_conversation" to listOf("信息骚扰", "色情", "侵权行为", "诈骗行为")
    )
    val hints = hashMapOf(
            "" to "您的反馈将帮助我们更快成长",
            "user" to "请具体描述您举报的内容",
            "content" to "请具体描述您举报的内容",
            "chat_conversation" to "请具体描述您举报的内容"
    )
    val titles = hashMapOf(
            "" to "意见反馈",
            "user" to "举报",
            "content" to "举报",
            "chat_conversation" to "举报"
    )
    val headers = hashMapOf(
            "" to "",
            "user" to "",
            "content" to "对于此条内容，请选择您想举报的类型：",
            "chat_conversation" to ""
    )
    /**
     * Limits images: at this count the add cell is left out, and the picker is asked only for the
     * remaining slots.
     */
    val MaxImagesCount = 5
    val images = ArrayList<LocalMedia>()
    val options = ArrayList<String>()
    /**
     * Built on first access, which setup reaches through inflateImage.
     */
    private val imagesAdapter: SlimAdapter by lazy(FeedbackImagesAdapterInit(this))
    /**
     * The setter writes to rightTV, so this may only be assigned after setContentView has inflated
     * the layout.
     */
    var isCommitEnable: Boolean = false
        set(value) {
            field = value
            rightTV.isEnabled = value
            rightTV.textColor = if (value) resColor(R.color.accent) else Color.parseColor("#666666")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setup()
    }

    private fun setup() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        titleTV.text = titles[type ?: ""]
        backIV.onClick { finish() }
        rightTV.text = "提交"
        rightTV.visible()
        rightTV.onClick { commit() }
        // Goes through the setter, so the submit button starts disabled and grey.
        isCommitEnable = false
        headerTV.text = headers[type ?: ""]
        // Only the content type has a non-blank header, so the header view is hidden for every
        // other type.
        headerTV.visibility = headerTV.text.isNullOrBlank().toVisibilityReverse()
        contentET.hint = hints[type ?: ""]
        contentET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Shows the current length against 200; for example, 37 characters show 37/200.
                contentCountTV.text = "${editable?.length}/200"
            }

            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }
        })
        inflateImage()
        inflateOptions()
        // Only picker results tagged report belong here. They are appended and the list is
        // redrawn, which removes the add cell once five images are held.
        onRXEvent<ImagePickEvent> {
            if (it.code == "report") {
                images.addAll(it.data)
                inflateImage()
            }
        }
        contentET.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Submit turns on only when the text is non-empty and at least one reason is
                // selected. This check runs on text changes.
                isCommitEnable = !editable.isNullOrEmpty() && options.isNotEmpty()
            }

        })
    }

    private fun inflateOptions() {
        optionsLL.removeAllViews()
        // This local options hides the selected-reasons field. Each row gets a ToggleOptionClick
        // holding its reason text, its row view and this activity.
        val options = optionsByType[type ?: ""] ?: return
        for (option in options) {
            optionsLL.addView(this.layoutInflater.inflate(R.layout.item_feedback, optionsLL, false).apply {
                contentTV.text = option
                onClick(ToggleOptionClick(option, this, this@FeedbackActivity))
            })
        }
    }

    internal fun inflateImage() {
        // Example: with 3 images the list is space, 3 images, placeholder, space; with 5 images
        // the placeholder is left out.
        imagesAdapter.updateData(mutableListOf<Any>().apply {
            add(ExtraSpace(asDp(13), isHorizontal = true))
            addAll(images)
            if (images.size < MaxImagesCount) {
                // A fresh timestamp string is the placeholder item that AddImageInjector draws as
                // the add cell.
                add(System.currentTimeMillis().toString())
            }
            add(ExtraSpace(asDp(13), isHorizontal = true))
        })
    }

    private fun commit() {
        // concatMap uploads one image at a time, in order, and stores each result on its media.
        // toList waits for all uploads before the report is sent. With no images it emits an empty
        // list, so the report goes out at once.
        Observable.fromIterable(images)
                .concatMap { media ->
                    Net.uploadImage(File(media.path)).map {
                        media.image = it.data
                        media
                    }
                }
                .toList()
                .toObservable()
                .flatMap {
                    val options = this@FeedbackActivity.options
                    val content = contentET.text.toString()
                    // This images is the field, not the local being declared. A media whose upload
                    // gave no file adds an empty string.
                    val images = images.map { it.image?.file ?: "" }
                    Net.report(options, content, images, id, type)
                }.withLoading(this)
                .bindToLifecycle(this)
                .subscribeNext {
                    SimpleToast.show("感谢，已收到你的反馈")
                    finish()
                }
    }

    internal fun addImage() {
        // count is the number of remaining slots; for example, 2 held images allow 3 more. The
        // code report is what the event filter in setup matches.
        this@FeedbackActivity.startActivity<ImagePickerActivity>("code" to "report",
                "count" to (MaxImagesCount - images.size),
                "ratio" to 0,
                "video" to false
        )
    }

    internal fun showDeleteImageDialog(media: LocalMedia) {
        // The confirm callback receives this activity and the media to delete.
        ConfirmDialog().show(supportFragmentManager, "确认删除图片吗？",
                onSelect = DeleteImageOnConfirm(this, media))
    }
}
