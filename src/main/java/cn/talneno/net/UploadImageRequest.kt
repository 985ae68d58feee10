/*
 * Maps a local image path to a multipart upload call whose part reports byte progress through the
 * callback.
 */
package cn.talneno.net

import cn.talneno.core.net.result.NetResult
import cn.talneno.core.widget.ProgressRequestBody
import cn.talneno.model.Image

import io.reactivex.Observable
import io.reactivex.functions.Function

import java.io.File
import java.net.URLEncoder

internal class UploadImageRequest(private val file: File,
                                  private val progressCallback: (Int) -> Unit): Function<String, Observable<NetResult<Image>>> {
    /**
     * The path argument supplies the uploaded bytes, while the constructor file only supplies the
     * URL-encoded name placed in the part key.
     */
    override fun apply(path: String): Observable<NetResult<Image>> {
        // The part key carries the original file name into the multipart header
        return mapOf(
                "file\"; filename=\"${URLEncoder.encode(file.name?:"")}\"" to ProgressRequestBody(File(path), progressCallback)
        ).run {
            Net.api.uploadImage(this)
        }
    }
}
