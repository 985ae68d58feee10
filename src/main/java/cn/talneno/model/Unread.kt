/*
 * localTotal adds all five counts; for example, 1, 2, 0, 3 and 4 give 10.
 */
package cn.talneno.model

/** 未读数汇总：各类通知与私信 */
data class Unread(
        val at: Int = 0,
        val comment: Int = 0,
        val like: Int = 0,
        val inform: Int = 0,
        val message: Int = 0
) {
    val localTotal: Int
        get() = at + comment + like + inform + message
}
