/*
 * Binds each picked LocalMedia to its image cell by path. A tap on the item goes back through the
 * adapter builder to the activity's delete confirmation, which receives that same media.
 */
package cn.talneno.ui.im

import cn.talneno.R
import cn.talneno.core.extensions.image
import cn.talneno.image.entity.LocalMedia
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

// Shows a picked image; tapping it asks whether to remove it
internal class PickedImageInjector(private val builder: FeedbackImagesAdapterInit) : SlimInjector<LocalMedia> {
    override fun onInject(media: LocalMedia, injector: IViewInjector<out IViewInjector<*>>) {
        injector.image(R.id.coverImageView, media.path)
                .clicked(R.id.item) {
                    builder.activity.showDeleteImageDialog(media)
                }
    }

}
