/*
 * Describes a failed request as an optional numeric code and message.
 */
package cn.talneno.core.net.result

data class NetError(val code: Int?, val message: String?)
