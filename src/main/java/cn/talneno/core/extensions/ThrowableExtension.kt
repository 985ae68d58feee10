/*
 * Turns throwables into user-facing error text or a KError code and message pair. Timeouts and I/O
 * failures both map to the connection-error string. HTTP failures map by status for toasts, but
 * kError reads the JSON error body. Anything else falls back to its own message, or an empty
 * string for null.
 */
package cn.talneno.core.extensions

import cn.talneno.core.Core
import cn.talneno.core.R
import cn.talneno.core.widget.SimpleToast

import java.io.IOException
import java.util.concurrent.TimeoutException

import org.json.JSONObject

import retrofit2.HttpException

val KErrorUnknown = 999
val KErrorNetwork = 600
val KErrorMessageInvalidContent = 40011


/**
 * A null receiver shows no toast.
 */
fun Throwable?.showErrorMessage() {
    if(this == null)
        return

    SimpleToast.show(this.friendlyErrorMessage)
}

val Throwable?.friendlyErrorMessage: String
    get() = when (this) {
        is TimeoutException -> Core.instance.getString(R.string.error_connection)
        is IOException -> Core.instance.getString(R.string.error_connection)
        is HttpException -> when (response()!!.code()){
            404->resString(R.string.error_not_found)
            500->resString(R.string.error_server)
            else->response()!!.message()

        }
        else -> this?.message ?: ""
    }

val Throwable?.kError: KError
    /**
     * Reading the HTTP error body can throw IOException, which this getter passes on.
     */
    @Throws(IOException::class)
    get() = when (this) {
        is TimeoutException -> KError(KErrorNetwork, Core.instance.getString(R.string.error_connection))
        is IOException -> KError(KErrorNetwork, Core.instance.getString(R.string.error_connection))
        is HttpException -> {
            // The error body is read before parsing; only JSON failures fall back to the HTTP status
            val body = response()!!.errorBody()?.string() ?: "{}"

            try {
                // A missing code yields 0 from optInt, and an empty or missing message gets fixed
                // fallback text; a null body parses as "{}".
                val jObject = JSONObject(body)

                KError(
                        code = jObject.optInt("code"),
                        message = jObject.optString("message").let { if (it.isNullOrEmpty()) "无法执行此操作" else it }
                )
            } catch (e: Throwable) {
                // When the body is not valid JSON, the HTTP status code and reason phrase are used
                // instead.
                e.printStackTrace()

                KError(
                        code = response()!!.code(),
                        message = response()!!.message()
                )
            }
        }
        else -> KError(
                code = KErrorUnknown,
                message = this?.message ?: ""
        )
    }
