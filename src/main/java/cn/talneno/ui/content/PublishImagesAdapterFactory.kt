/*
 * Builds a SlimAdapter for the activity's image list and attaches it to that RecyclerView. Media
 * entries and String entries share one item layout. Media show their small thumbnail, or their
 * path when there is none, and a click asks the activity to confirm deletion. Any String shows the
 * add icon, with its value ignored, and a click asks the activity to add media.
 */
package cn.talneno.ui.content

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.core.extensions.image
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.image.entity.LocalMedia
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx

class PublishImagesAdapterFactory(private val activity: PublishImageActivity) : () -> SlimAdapter {

    override fun invoke(): SlimAdapter = SlimAdapter.create(SlimAdapterEx::class.java)
        .registerExtraSpace()
        .register<LocalMedia>(R.layout.item_publish_image_image) { media, injector ->
            injector
                .image(
                    R.id.coverImageView, media.image?.thumbS ?: media.path
                )
                .clicked(R.id.item) {
                    activity.showDeleteImageDialog(media)
                }
        }
        .register<String>(R.layout.item_publish_image_image) { _, injector ->
            injector
                .image(R.id.coverImageView, R.drawable._publish_image_add)
                .clicked(R.id.item) {
                    activity.addMedia()
                }
        }
        .attachTo(activity.findViewById<RecyclerView>(R.id.imagesRV).apply {
            // Horizontal and not reversed, so the items run left to right.
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        })

}
