/*
 * Holds an integer error code together with its message text.
 */
package cn.talneno.core.extensions

data class KError(
    val code: Int,
    val message: String
)
