/*
 * Uploads the draft's video when one is attached but has no uploaded data yet, then stores the
 * returned data on it. When isVideo is set, progress is shown through the shared
 * publishingContent.
 */
package cn.talneno.ui.content

import cn.talneno.AppShare
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.isNull
import cn.talneno.model.ContentEditing
import cn.talneno.net.Net
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.File
import kotlin.math.min

internal class UploadVideoIfNeeded(
    private val content: ContentEditing, private val isVideo: Boolean): Function<Boolean, Observable<Boolean>> {

    override fun apply(it: Boolean): Observable<Boolean> {
        return if(content.video.isNotNull() && content.video?.video.isNull()){
            val onProgress = { progress: Int ->
                // 通知进度更新
                if(isVideo) {
                    // For example, a reported 100 is stored as 99.
                    content.progress = min(progress, 99) // 上传期间进度最多为99
                    // Keeps the hide flag already in publishingContent, or false if nothing is
                    // there yet.
                    content.hide = AppShare.publishingContent.value?.hide ?: false
                    AppShare.publishingContent.postValue(content)
                }
            }
            // A missing path becomes an empty file path.
            Net.uploadVideo(File(content.video?.path ?: ""), onProgress)
                .map {
                    // 补充视频信息
                    content.video?.video = it.data
                    true
                }
        }else{
            Observable.just(true)
        }
    }
}
