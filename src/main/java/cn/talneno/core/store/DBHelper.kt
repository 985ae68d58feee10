/*
 * Gives any Context two named Paper books and the current Session. Each lazy book is created once
 * and shared by all Contexts.
 */
package cn.talneno.core.store

import android.content.Context

import io.paperdb.Paper

/**
 * 全局 PaperDB
 */
val Context.db by lazy {
    Paper.book("GLOBAL_BOOK")
}

/**
 * 单个用户 PaperDB
 */
val Context.userDb by lazy {
    Paper.book("GLOBAL_USER_BOOK")
}

fun Context.getSession(): Session? = Session.current

val Context.session: Session?
    @JvmName("currentSession") get() = Session.current
