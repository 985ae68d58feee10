/*
 * Turns a picked video into the path to upload, re-encoding it into the session cache directory
 * when it is large or has a high bitrate, and reporting progress through the callback. As an
 * RxJava map step it throws, failing the stream, when a size cap is exceeded or the output file is
 * missing.
 */
package cn.talneno.net

import android.media.MediaMetadataRetriever

import cn.talneno.core.Core
import cn.talneno.core.store.Session

import com.hw.videoprocessor.VideoProcessor
import com.hw.videoprocessor.util.VideoProgressListener

import io.reactivex.functions.Function

import java.io.File

import kotlin.math.roundToInt

internal class CompressVideoMapper(private val file: File,
                                   private val progressCallback: (Int) -> Unit) : Function<File, String> {
    override fun apply(video: File): String {
        val videoSize = file.length()
        // The 500 MB cap is measured on the constructor's file.
        if (videoSize > 500 * 1024 * 1024) throw Exception("视频超出最大尺寸")

        var outPath = video.absolutePath
        progressCallback(0)
        val retriever = MediaMetadataRetriever()
        val bit = try {
            retriever.setDataSource(outPath)
            // A missing or non-numeric bitrate becomes -1, so only the file size can then trigger
            // re-encoding.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull()?:-1
        } finally {
            retriever.release()
        }

        // Large or high-bitrate videos are re-encoded into the cache dir first
        if (video.length() > 50*1024*1024 || bit > 3000*1000) {
            val session = Session.current!!
            val cacheDir = session.io.globleCacheDir
            // A millisecond timestamp gives each run its own output file.
            outPath = "${cacheDir}${File.separator}${System.currentTimeMillis()}.mp4"
            VideoProcessor.processor(Core.instance)
                    .input(file.absolutePath)
                    .output(outPath)
                    .bitrate(2000 * 1000)
                    .progressListener(object : VideoProgressListener {
                        override fun onProgress(progress: Float) {
                            // Encoding fills 0 to 80 percent, e.g. progress 0.5 reports 40,
                            // leaving the rest for the upload.
                            progressCallback((progress * 80).roundToInt())
                        }
                    }).process()
        }

        when {
            // The 100 MB cap can only trip on re-encoded output, since videos that skip
            // re-encoding are at most 50 MB here.
            !File(outPath).exists() -> throw Exception("视频错误")
            File(outPath).length() > 100 * 1024 * 1024 -> throw Exception("视频超出最大尺寸")
        }

        return outPath
    }
}
