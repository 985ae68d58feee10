/*
 * Creates the adapter for the picked-image list, registers two injectors on the same item layout,
 * each given this initializer so it can reach the activity, and attaches the result to the images
 * RecyclerView.
 */
package cn.talneno.ui.im

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.core.extensions.registerExtraSpace
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx

/**
 * Builds the adapter for the horizontal list of picked images.
 */
internal class FeedbackImagesAdapterInit(val activity: FeedbackActivity) : () -> SlimAdapter {
    /**
     * Inside with, this is the new adapter, so the outer initializer must be named explicitly.
     */
    override operator fun invoke(): SlimAdapter = with(SlimAdapter.create(SlimAdapterEx::class.java)) {
        registerExtraSpace()
            .register(R.layout.item_publish_image_image, PickedImageInjector(this@FeedbackImagesAdapterInit))
            .register(R.layout.item_publish_image_image, AddImageInjector(this@FeedbackImagesAdapterInit))
            .attachTo(activity.findViewById<RecyclerView>(R.id.imagesRV).apply {
                // A horizontal, non-reversed layout keeps the images in one sideways-scrolling
                // row.
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            })
    }
}
