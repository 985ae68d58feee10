/*
 * Checks whether a user matches the current session's user.
 */
@file:JvmName("UserKt")

package cn.talneno.core.model

import cn.talneno.core.Core
import cn.talneno.core.store.getSession

/**
 * A null receiver yields false without reading the session.
 */
fun User?.isMe(): Boolean =
    this?.let { it.id == getSession(Core.instance)?.user?.id } ?: false
