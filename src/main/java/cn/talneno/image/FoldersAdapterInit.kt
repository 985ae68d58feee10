/*
 * Builds the folder list for the image picker as a SlimAdapter on a vertical RecyclerView, where
 * each row shows a folder's name, its item count and its first item as a cover. Tapping a row
 * stores that folder's position on the activity, leaves folder mode and loads the folder's items
 * into the images adapter. With includeVideo set, the count, cover and contents come from medias;
 * otherwise they come from images.
 */
package cn.talneno.image

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.core.extensions.image
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.image.entity.LocalMediaFolder
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal class FoldersAdapterInit(private val activity: ImagePickerActivity) : () -> SlimAdapter {

    private inner class FolderInjector : SlimInjector<LocalMediaFolder> {

        override fun onInject(folder: LocalMediaFolder, injector: IViewInjector<*>) {
            injector.text(R.id.folderNameTV, "${folder.name}(${if (activity.includeVideo) folder.medias.size else folder.images.size})")
                    .image(R.id.folderContentIV, (if (activity.includeVideo) folder.medias.firstOrNull()?.path else folder.images.firstOrNull()?.path))
                    .clicked(R.id.item) {
                        // indexOf compares by equality, so if two folders are equal, both map to
                        // the first one's index.
                        activity.folderIndex = activity.folders.indexOf(folder)
                        activity.folderMode = false
                        // This reads the folder back through folderIndex, so that index has to be
                        // set first, as the line above does.
                        activity.imagesAdapter.updateData(if (activity.includeVideo) activity.folders[activity.folderIndex].medias else activity.folders[activity.folderIndex].images)
                    }
        }
    }

    override fun invoke(): SlimAdapter = SlimAdapter.create(SlimAdapterEx::class.java)
            .registerExtraSpace()
            .register<LocalMediaFolder>(R.layout.item_image_picker_folder, FolderInjector())
            .attachTo<SlimAdapter>(activity.findViewById<RecyclerView>(R.id.folderRV).apply { layoutManager = LinearLayoutManager(activity) })
}
