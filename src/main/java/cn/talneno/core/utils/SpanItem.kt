/*
 * Bundles a type, a Range and three strings; only group0 is reassignable.
 */
package cn.talneno.core.utils

data class SpanItem(
    val type: Int,
    val range: Range,
    var group0: String,
    val group1: String,
    val group2: String
)
