/*
 * Wraps a server reply with its payload, request metadata, status and error. Success means the
 * status is exactly "success".
 */
package cn.talneno.core.net.result

class NetResult<T>(
        val data: T?,
        val requestId: String?,
        val time: String?,
        val status: String?,
        val error: NetError?
) {
    fun isSuccess(): Boolean {
        return this.status == "success"
    }
}
