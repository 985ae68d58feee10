/*
 * Runs the screen for composing an image or video post, with the draft held in the shared
 * AppShare.editingContent LiveData rather than in the activity. The picker event, the text
 * watcher, the drag helper and the delete flow change that draft, and an observer re-renders the
 * whole screen through inflateContent whenever it is posted again. Closing takes two steps: finish
 * posts null, and the observer then calls finish again, which only then closes the activity.
 */
package cn.talneno.ui.content

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ImagePickEvent
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.isNull
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.requestPermissionsWithCallback
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.visible
import cn.talneno.core.widget.SimpleToast
import cn.talneno.core.wrapper.ExtraSpace
import cn.talneno.image.ImagePickerActivity
import cn.talneno.image.entity.LocalMedia
import cn.talneno.model.Content
import cn.talneno.model.ContentEditing
import cn.talneno.model.Group
import cn.talneno.model.Topic
import cn.talneno.ui.dialog.ConfirmDialog
import cn.talneno.ui.group.TopicCateActivity
import cn.talneno.widget.VideoPlayer

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder

import java.util.Collections

import kotlinx.android.synthetic.main.activity_publish_image.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class PublishImageActivity : BaseActivity() {

    companion object {
        var clearTopic = false

        /**
         * When content is given, its local editing copy replaces the draft built from group and
         * topic, so those two arguments have no effect in that case. A topic overrides group with
         * its own group.
         */
        fun start(context: Context, group: Group? = null, topic: Topic? = null, content: Content? = null) {
            AppShare.editingContent.value = ContentEditing().apply {
                this.group = group;

                topic?.let {
                    this.topic = it
                    this.group = it.group
                }
            }

            AppShare.editingContent.value = content?.getLocalContentEditing() ?: AppShare.editingContent.value

            context.startActivity<PublishImageActivity>()
            (context as? BaseActivity)?.overridePendingTransition(R.anim.in_bottom, R.anim.empty)
        }
    }

    /**
     * Once the user closes the drag hint, later re-renders keep it hidden.
     */
    var showDrag = true
    /**
     * Group id seen at the last onResume, used to detect a group change made on another screen.
     */
    var groupId: String? = null

    private val imagesAdapter: SlimAdapter by lazy(PublishImagesAdapterFactory(this))

    /**
     * Throws if the draft is null, which it is after finish has posted null.
     */
    val content: ContentEditing
        get() = AppShare.editingContent.value!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_image)
        setup()
        inflateContent()
    }

    override fun onResume() {
        super.onResume()
        if (AppShare.editingContent.value.isNull()) return
        // A toast shows only when both the old and new ids are non-null and differ. clearTopic
        // picks which message is shown, and it is reset here.
        if (groupId.isNotNull() && content.group?.id.isNotNull() && content.group?.id != groupId) {
            if (clearTopic) {
                SimpleToast.show("话题已清空，请重新选择")
            } else {
                SimpleToast.show("圈子已更新")
            }
        }
        clearTopic = false
        groupId = content.group?.id
    }

    private fun setup() {
        cancelTV.onClick { finish() }
        publishTV.onClick { publish() }
        topicLL.onClick { selectTopic() }
        locationLL.onClick { selectLocation() }
        groupLL.onClick { selectGroup() }

        contentET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                AppShare.editingContent.value?.text = s.toString()
                updatePublishState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, before: Int) {}
        })

        // A pick of exactly one video sets the draft's video. Any other non-empty pick is appended
        // to images. Both paths re-post the same object so the observer re-renders.
        onRXEvent(ImagePickEvent::class.java) {
            if (it.data.isEmpty()) return@onRXEvent

            if (it.data.size == 1 && it.data.first().isVideo) {
                AppShare.editingContent.value?.let { value ->
                    value.video = it.data.first()
                }

                AppShare.editingContent.postValue(AppShare.editingContent.value)
                return@onRXEvent
            }

            content.images.addAll(it.data)
            AppShare.editingContent.postValue(AppShare.editingContent.value)
        }

        // A null draft means the close was confirmed, so finish runs again to actually close.
        AppShare.editingContent.observe(LifecycleOwner { lifecycle }, Observer {
            it?.let {
                updatePublishState()
                inflateContent()
            } ?: finish()
        })

        // Items can be dragged left or right, and swipe is disabled since its direction flags are
        // 0.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
        ) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {

                // Adapter positions are one ahead of images because position 0 is the leading
                // spacer. Dragging an image onto position 4 with 3 images gives index 3, which is
                // out of range, so no swap happens.
                if (target.layoutPosition - 1 in content.images.indices) {
                    Collections.swap(content.images, viewHolder.layoutPosition - 1, target.layoutPosition - 1)


                    imagesAdapter.notifyItemMoved(viewHolder.layoutPosition, target.layoutPosition)
                }

                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                imagesAdapter.notifyDataSetChanged()
            }

            // The spacers and the add button are not draggable
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val pos = viewHolder.layoutPosition
                val size = content.images.size

                // With 3 images, positions 1 to 3 are images, 4 is the add entry and 5 is the
                // trailing spacer, so pos > 3 is locked. With 9 images there is no add entry and
                // position 10 is the spacer.
                return if (pos == 0 || (size == 9 && pos == 10) || (size < 9 && pos > size)) 0
                else super.getMovementFlags(recyclerView, viewHolder)
            }
        }).attachToRecyclerView(imagesRV)
    }

    private fun selectLocation() {
        // LocationActivity starts only if both location permissions are granted.
        requestPermissionsWithCallback(arrayListOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        )) { ok ->
            if (ok) startActivity<LocationActivity>()
        }
    }

    private fun selectGroup(publish: Boolean = false) {
        startActivity<ChooseGroupActivity>("publish" to publish)
    }

    private fun selectTopic() {
        // An empty id is sent when no group is chosen yet.
        startActivity<TopicCateActivity>("with_none_option" to true, "id" to (content.group?.id ?: ""))
    }

    private fun updatePublishState() {
        // Posting is enabled once any text, a video or an image exists. Without a group the second
        // label shows, and publish routes to group selection instead.
        publishTV.isEnabled = contentET.text.isNotEmpty() || content.video.isNotNull() || content.images.isNotEmpty()
        publishTV.text = if (publishTV.isEnabled && content.group != null) "发布" else "继续"
    }

    override fun finish() {
        // If a draft still exists, it is cleared first. The observer's call back into finish then
        // reaches the null branch and closes with the slide-out animation.
        val end = {
            if (AppShare.editingContent.value == null) {
                super.finish()
                overridePendingTransition(R.anim.empty, R.anim.out_bottom)
            } else {
                AppShare.editingContent.postValue(null)
            }
        }

        AppShare.editingContent.value?.let {
            // The prompt appears only when something was entered. An untouched draft closes
            // without confirmation.
            if (!contentET.text.isNullOrEmpty() || it.images.isNotEmpty() || !it.video.isNull() || !it.group.isNull() || !it.topic.isNull() || !it.location.isNull()) {
                ConfirmDialog().show(supportFragmentManager, "取消后编辑的内容会丢失，确认取消吗？") { ok ->
                    if (ok) end()
                }
                return
            }
        }

        end()
    }

    private fun inflateContent() {
        // setText fires the TextWatcher, which writes the same text back and refreshes the publish
        // state. The cursor is then put at the end.
        contentET.setText(content.text)
        contentET.setSelection(content.text?.length ?: 0)
        topicTV.text = content.topic?.name ?: "参与话题"
        topicTV.isSelected = content.topic.isNotNull()
        locationTV.text = content.location?.name ?: "添加位置"
        locationTV.isSelected = content.location.isNotNull()
        groupTV.text = content.group?.name ?: "选择圈子"
        groupTV.isSelected = content.group.isNotNull()
        groupRightTV.text = if (content.group.isNull()) "" else "更改圈子"

        // The image area is hidden whenever a video is attached.
        imageLL.visibility = content.video.isNull().toVisibility()

        val list = arrayListOf<Any>()
        list.add(ExtraSpace(asDp(13), true))
        list.addAll(content.images)

        // The first entry is the leading spacer, so this allows up to 9 images
        if (list.size < 10) {
            // A timestamp string serves as the add entry, so each re-render gives it a new value.
            list.add(System.currentTimeMillis().toString())
        }

        list.add(ExtraSpace(asDp(13), true))
        imagesAdapter.updateData(list)

        imageEmptyTV.visibility = (content.video.isNull() && content.images.isNullOrEmpty()).toVisibility()
        imageDragLL.visibility = (showDrag && !content.images.isNullOrEmpty()).toVisibility()
        imageDragCloseIV.onClick {
            showDrag = false;
            imageDragLL.gone()
        }

        videoFL.visibility = content.video.isNotNull().toVisibility()
        if (content.video != null) {
            // A remote cover is used when present, otherwise the local file path.
            Glide.with(this)
                    .load(content.video?.video?.coverUrl ?: content.video?.path)
                    .transform(CenterCrop(), RoundedCorners(asDp(4)))
                    .into(videoCoverIV)

            // A local video is played from its path through a file URL.
            val videoUrl = content.video?.video?.videoUrl ?: "file://${content.video?.path}"
            val player: VideoPlayer = videoPlayer
            player.visible()
            // The player is rebuilt with a fresh play tag on every re-render.
            GSYVideoOptionBuilder()
                    .setPlayTag(System.currentTimeMillis().toString())
                    .setUrl(videoUrl)
                    .setVideoAllCallBack(ResumeAfterFullscreenCallback(player, player))
                    .setShowFullAnimation(false)
                    .setAutoFullWithSize(true)
                    .build(player)

            videoCoverIV.onClick(PlayFullscreenClick(player, player))
        }
    }

    private fun publish() {
        if (content.group == null) {
            // Passing true tells the group chooser that it was opened from a publish attempt.
            selectGroup(true)
            return
        }

        ContentHelper.publishContent(this, NoPublishedCallback)
    }

    internal fun showDeleteImageDialog(media: LocalMedia) {
        // The dialog's result is passed to DeleteImageOnConfirm, which was built for this media.
        val onConfirm = DeleteImageOnConfirm(media)
        ConfirmDialog().show(supportFragmentManager, "确认删除图片吗") { ok ->
            onConfirm(ok)
        }
    }

    internal fun addMedia() {
        // The pick limit fills the remaining slots, so with 4 images up to 5 more can be picked.
        // Video is offered only while no image is attached.
        startActivity<ImagePickerActivity>(
                "code" to "publish_image",
                "count" to (9 - content.images.size),
                "ratio" to 0,
                "video" to content.images.isEmpty()
        )
    }
}
