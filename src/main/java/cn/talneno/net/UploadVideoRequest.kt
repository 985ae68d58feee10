/*
 * Maps a video path to a multipart upload. Upload progress is scaled to continue from the value
 * already stored in the shared publishing state, and the session cache directory is cleaned once
 * the server responds.
 */
package cn.talneno.net

import cn.talneno.AppShare
import cn.talneno.core.net.result.NetResult
import cn.talneno.core.store.Session
import cn.talneno.core.widget.ProgressRequestBody
import cn.talneno.model.Video

import com.tamsiree.rxkit.RxFileTool

import io.reactivex.Observable
import io.reactivex.functions.Function

import java.io.File
import java.net.URLEncoder

import kotlin.math.min

internal class UploadVideoRequest(private val file: File,
                                  private val progressCallback: (Int) -> Unit) : Function<String, Observable<NetResult<Video>>> {
    override fun apply(path: String): Observable<NetResult<Video>> {
        val publishing = AppShare.publishingContent.value
        // Without publishing state, the upload spans the full 0 to 99 range.
        var originProgress = publishing?.progress ?: 0
        // Maps upload progress onto the remaining range after compression, capped at 99
        class UploadProgress : (Int) -> Unit {
            override fun invoke(progress: Int) {
                // For example, origin 80 with upload progress 50 gives 80 + 20 * 50 / 100 = 90.
                val targetProgress = originProgress + ((100 - originProgress).toFloat() * progress / 100).toInt()
                val currentProgress = min(99, targetProgress)
                progressCallback(currentProgress)
            }
        }

        return mapOf(
                "file\"; filename=\"${URLEncoder.encode(file.name ?: "")}\"" to ProgressRequestBody(File(path), UploadProgress())
        ).run {
            Net.api.uploadVideo(this)
        }.map {
            val session = Session.current!!
            // This runs only when a response is emitted, so a failed call leaves re-encoded files
            // in the cache.
            RxFileTool.cleanCustomCache(session.io.globleCacheDir)
            it
        }
    }
}
