/*
 * Builds the chat screen's SlimAdapter, maps each message model type to its row layout and binder,
 * and attaches the adapter to the activity's contentRV list. Binders fill in the avatar, text and
 * image views and send clicks back to the ConversationActivity. Image rows load a thumbnail, size
 * the view to fit it and round its corners. They also perform the activity's pending scroll once
 * the image whose id matches scrollId has its size. A scroll listener reads the activity's
 * isLoading and hasMore flags and asks for older messages when the top of the list is near.
 */
package cn.talneno.ui.im

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.registerEmpty
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.extension.imageAvatar
import cn.talneno.model.MessageImageReceive
import cn.talneno.model.MessageImageSend
import cn.talneno.model.MessageNotSupported
import cn.talneno.model.MessageTextReceive
import cn.talneno.model.MessageTextSend
import cn.talneno.model.MessageTimeLabel
import cn.talneno.ui.usercenter.UserCenterActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx
import org.jetbrains.anko.startActivity

/**
 * Each call to invoke creates a new adapter and attaches it to contentRV, adding another scroll
 * listener each time.
 */
internal class MessageAdapterInit(
  private val activity: ConversationActivity
) : () -> SlimAdapter {

  override fun invoke(): SlimAdapter {
    // MessageNotSupported rows get a binder that does nothing, so they only take up the item_space
    // layout.
    return SlimAdapter.create(SlimAdapterEx::class.java)
        .registerEmpty()
        .registerExtraSpace()
        .register<MessageNotSupported>(R.layout.item_space) { _, _ -> }
        .register<MessageTextReceive>(R.layout.item_message_text_receive) { wrapper, injector ->
          injector
              .imageAvatar(R.id.avatarIV, wrapper.message.fromUser)
              .text(R.id.textTV, wrapper.message.message)
              .clicked(R.id.avatarIV) { wrapper.message.fromUser?.let { activity.startActivity<UserCenterActivity>("id" to it.id) } }
              .longClicked(R.id.textTV) {
                activity.showTextMessageDialog(wrapper.message)
                // Returning true marks the long press as handled.
                true
              }
        }
        .register<MessageTextSend>(R.layout.item_message_text_send) { wrapper, injector ->
          injector
              .imageAvatar(R.id.avatarIV, wrapper.message.fromUser)
              .text(R.id.textTV, wrapper.message.message)
              .clicked(R.id.avatarIV) { wrapper.message.fromUser?.let { activity.startActivity<UserCenterActivity>("id" to it.id) } }
              .longClicked(R.id.textTV) {
                activity.showTextMessageDialog(wrapper.message)
                true
              }
        }
        .register<MessageImageReceive>(R.layout.item_message_image_receive) { wrapper, injector ->
          val corner = 10.asDp().toFloat()
          injector
              .imageAvatar(R.id.avatarIV, wrapper.message.fromUser)
              .clicked(R.id.avatarIV) { wrapper.message.fromUser?.let { activity.startActivity<UserCenterActivity>("id" to it.id) } }
              .with<ImageView>(R.id.contentIV) {
                // The view's tag, keyed by its own id, holds the last Glide target; clearing it
                // stops an earlier message's bitmap from landing in a recycled view.
                Glide.with(activity).clear(it.getTag(R.id.contentIV) as? CustomTarget<*>)
                it.setTag(R.id.contentIV, Glide
                    .with(activity)
                    .asBitmap()
                    .load(wrapper.message.images?.firstOrNull()?.thumbS)
                    .into(object : CustomTarget<Bitmap>() {
                      override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val max = 250.asDp()
                        var w = resource.width
                        var h = resource.height
                        // Only wide bitmaps shrink, keeping aspect ratio; on a density-3 screen
                        // max is 750 px, so 1000x800 scales by 0.75 to 750x600, while 600x900
                        // stays as is.
                        if (w > max) {
                          val scale = max / w.toFloat()
                          w = 250.asDp()
                          h = (h * scale).toInt()
                        }
                        // The pixel size is written before the second load places the bitmap.
                        it.layoutParams.width = w
                        it.layoutParams.height = h
                        // The decoded bitmap is loaded again only to apply corners, in the order
                        // top-left, top-right, bottom-right, bottom-left, so the top-right corner
                        // stays square.
                        Glide.with(it)
                            .load(resource)
                            .transform(GranularRoundedCorners(corner, 0F, corner, corner))
                            .into(it)
                        // scrollId works one time only: it is cleared on a match, and the scroll
                        // waits 100 ms so the row can take its new height first.
                        if (wrapper.message.id == activity.scrollId) {
                          activity.scrollId = null
                          activity.findViewById<RecyclerView>(R.id.contentRV)?.postDelayed({ activity.scrollToBottom(true) }, 100)
                        }
                      }

                      // Nothing is reset here, so the view keeps whatever image it already shows.
                      override fun onLoadCleared(placeholder: Drawable?) {
                      }
                    }))
              }
              .clicked(R.id.contentIV) { activity.previewImage(wrapper.message) }
        }
        .register<MessageImageSend>(R.layout.item_message_image_send) { wrapper, injector ->
          val corner = 10.asDp().toFloat()
          injector
              .imageAvatar(R.id.avatarIV, wrapper.message.fromUser)
              .clicked(R.id.avatarIV) { wrapper.message.fromUser?.let { activity.startActivity<UserCenterActivity>("id" to it.id) } }
              .with<ImageView>(R.id.contentIV) {
                // Same cancel-then-store tag handling as the receive binder above.
                Glide.with(activity).clear(it.getTag(R.id.contentIV) as? CustomTarget<*>)
                it.setTag(R.id.contentIV, Glide
                    .with(activity)
                    .asBitmap()
                    .load(wrapper.message.images?.firstOrNull()?.thumbS)
                    .into(object : CustomTarget<Bitmap>() {
                      override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val max = 250.asDp()
                        var w = resource.width
                        var h = resource.height
                        if (w > max) {
                          val scale = max / w.toFloat()
                          w = 250.asDp()
                          h = (h * scale).toInt()
                        }
                        it.layoutParams.width = w
                        it.layoutParams.height = h
                        Glide.with(it)
                            .load(resource)
                            .transform(GranularRoundedCorners(corner, 0F, corner, corner))
                            .into(it)
                        if (wrapper.message.id == activity.scrollId) {
                          activity.scrollId = null
                          activity.findViewById<RecyclerView>(R.id.contentRV)?.postDelayed({ activity.scrollToBottom(true) }, 100)
                        }
                      }

                      override fun onLoadCleared(placeholder: Drawable?) {
                      }
                    }))
              }
              .clicked(R.id.contentIV) { activity.previewImage(wrapper.message) }
        }
        .register<MessageTimeLabel>(R.layout.item_message_time_label) { label, injector ->
          injector.text(R.id.textTV, label.time)
        }
        .attachTo(activity.findViewById<RecyclerView>(R.id.contentRV).apply {
          // The manager is kept in a local so the scroll listener can read item positions.
          val manager = activity.provideSmootherLinearLayoutManager()
          layoutManager = manager
          addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
              super.onScrolled(recyclerView, dx, dy)
              // This runs on every scroll step, and isLoading keeps paging requests from piling
              // up; findFirstCompletelyVisibleItemPosition returns -1 when no item is fully
              // visible, which is also below 5.
              if (!activity.isLoading && activity.hasMore && manager.findFirstCompletelyVisibleItemPosition() < 5) activity.loadMessages()
            }
          })
        })
  }
}
