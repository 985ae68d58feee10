/*
 * Renders the trailing placeholder string in the feedback image list as an add icon. Tapping it
 * goes back through the adapter builder to the activity's addImage.
 */
package cn.talneno.ui.im

import cn.talneno.R
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

// The "add image" cell that opens the image picker
internal class AddImageInjector(private val builder: FeedbackImagesAdapterInit) : SlimInjector<String> {
    override fun onInject(placeholder: String, injector: IViewInjector<out IViewInjector<*>>) {
        injector.image(R.id.coverImageView, R.drawable._publish_image_add)
                .clicked(R.id.item) { builder.activity.addImage() }
    }
}
