/*
 * Singleton step that uploads a local image only when it has no image yet, and leaves already
 * uploaded items as they are.
 */
package cn.talneno.ui.content

import cn.talneno.core.extensions.isNull
import cn.talneno.image.entity.LocalMedia
import cn.talneno.net.Net
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.File

internal object UploadImageIfNeeded : Function<LocalMedia, Observable<LocalMedia>> {
    // 未上传的图片先上传，已上传的直接返回
    override fun apply(it: LocalMedia): Observable<LocalMedia> {
        return if (it.image.isNull()) {
            Net.uploadImage(File(it.path)).map(AttachUploadedImage(it))
        } else {
            // Already uploaded, so emit the same item without a network call.
            Observable.just(it)
        }
    }
}
