/*
 * Builds the four-column media grid for the current folder. At bind time, each item becomes either
 * the camera entry, which calls takePhoto, or a media tile with its selection number, a video
 * badge and a disabled overlay. A tile click is passed to onSelect. The tile state is read from
 * activity.selected during binding, so numbers and overlays only change when items are bound
 * again.
 */
package cn.talneno.image

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.core.extensions.image
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.image.entity.LocalMedia
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal class ImagesAdapterInit(private val activity: ImagePickerActivity) : () -> SlimAdapterEx {

    private inner class ImageInjector : SlimInjector<LocalMedia> {

        override fun onInject(data: LocalMedia, injector: IViewInjector<*>) {
            // In the first folder an item without a path stands for the camera entry
            val isCamera = activity.folderIndex == 0 && data.path.isEmpty()
            if (isCamera) {
                injector.visible(R.id.cameraIV)
                        .gone(R.id.selectTV)
                        .gone(R.id.selectedV)
                        .gone(R.id.disableV)
                        .gone(R.id.contentIV)
                        .gone(R.id.videoIV)
                        .clicked(R.id.cameraIV) { v: View? -> activity.takePhoto() }
            } else {
                // This matches by path and gives -1 when the item is absent; the label is 1-based,
                // so the third selected item shows "3".
                val selectedIndex = activity.selected.indexOfFirst { media -> media.path == data.path }
                // Images and videos are never mixed. With nothing selected, every tile is enabled.
                // With only images selected, images are enabled and videos are not. With only
                // videos selected, only videos are enabled. For example, with [image] selected, a
                // video gives !(false||true) = false and all-video = false, so the tile is
                // disabled.
                val enable = activity.selected.isEmpty() || !(activity.selected.any { media -> media.isVideo } || data.isVideo) ||
                        (activity.selected.all { media -> media.isVideo } && data.isVideo)
                val selected: Boolean = selectedIndex >= 0
                injector.gone(R.id.cameraIV)
                        .visible(R.id.selectTV)
                        .selected(R.id.selectTV, selected)
                        .text(R.id.selectTV, if (selected) (selectedIndex + 1).toString() else "")
                        .visibility(R.id.selectedV, selected.toVisibility())
                        .visibility(R.id.disableV, enable.toVisibilityReverse())
                        .visibility(R.id.selectTV, enable.toVisibility())
                        .visibility(R.id.videoIV, data.isVideo.toVisibility())
                        .visible(R.id.contentIV)
                        .image(R.id.contentIV, data.path)
                        .clicked(R.id.contentIV) { v: View? -> activity.onSelect(data) }
            }
        }
    }

    /**
     * Only LocalMedia is registered, so any other item type in the data has no layout here.
     */
    override fun invoke(): SlimAdapterEx = SlimAdapter.create(SlimAdapterEx::class.java)
            .register<LocalMedia>(R.layout.item_image_picker_image, ImageInjector())
            .attachTo<SlimAdapterEx>(activity.findViewById<RecyclerView>(R.id.contentRV).apply { layoutManager = GridLayoutManager(activity, 4) })
}
