/*
 * Error handler that prints each received error's stack trace and does nothing else.
 */
package cn.talneno.core.extensions

internal object PrintStackTraceOnError : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }

}
