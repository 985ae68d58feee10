/*
 * Streams a file as an OkHttp request body and reports the upload as a whole percentage through a
 * callback. The declared length is the file's size.
 */
package cn.talneno.core.widget

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.min
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressRequestBody(
        val file: File,
        val callback: (percentage: Int) -> Unit,
        val contentType: String = "multipart/form-data"
) : RequestBody() {

    /**
     * Gives null when the string cannot be parsed as a media type.
     */
    override fun contentType() = contentType.toMediaTypeOrNull()

    override fun contentLength(): Long = file.length()

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val length = contentLength()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val inputStream = FileInputStream(file)
        inputStream.use { input ->
            var uploaded = 0
            var read = input.read(buffer)
            while (read != -1) {
                uploaded += read
                // The percentage is bytes read so far over the file length, capped at 100; for
                // example, 1024 of 4096 bytes gives 25. An empty file never enters the loop, so no
                // division happens.
                val percentage = min(100, (uploaded.toFloat() / length * 100).toInt())
                // The callback runs before this chunk is written to the sink.
                callback(percentage)
                sink.write(buffer, 0, read)
                read = input.read(buffer)
                Log.d("ProgressRequestBody", "$percentage")
            }
        }

    }

    companion object {
        const val DEFAULT_BUFFER_SIZE = 2048
    }
}
