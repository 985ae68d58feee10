/*
 * Models one visitor entry and reports whether its createdAt converts to a time after local
 * midnight today; when no date comes out, it counts as not today.
 */
package cn.talneno.model

import cn.talneno.core.extensions.date
import cn.talneno.core.model.User

import java.util.Date

data class Visitor(
    val id: String,
    val createdAt: String?,
    val data: User?
) {
    val localIsToday: Boolean
        get() {
            val visitDate = createdAt.date
            val now = Date()
            return visitDate != null && visitDate.after(Date(now.year, now.month, now.date))
        }
}
