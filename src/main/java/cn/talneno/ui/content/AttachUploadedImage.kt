/*
 * Maps an upload's network result back onto its local media item by storing the returned image on
 * it, then passes that same item on.
 */
package cn.talneno.ui.content

import cn.talneno.core.net.result.NetResult
import cn.talneno.image.entity.LocalMedia
import cn.talneno.model.Image
import io.reactivex.functions.Function

internal class AttachUploadedImage(private val media: LocalMedia) : Function<NetResult<Image>, LocalMedia> {
    override fun apply(it: NetResult<Image>): LocalMedia {
        media.image = it.data
        return media
    }
}
