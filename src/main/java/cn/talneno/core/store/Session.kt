/*
 * Holds the signed-in user's session in a single current slot. open and close write the user to
 * Prefs, replace current and post a SessionChangeEvent. tryToAutoOpen rebuilds current from the
 * stored user without posting any event.
 */
package cn.talneno.core.store

import android.content.Context

import cn.talneno.core.bus.RxBus
import cn.talneno.core.bus.SessionChangeEvent
import cn.talneno.core.model.User

/**
 * 描述: 登录用户的会话，保存在 Prefs 中，启动时自动恢复
 */
class Session(val user: User) {

    /**
     * Created on first use, one per session, keyed by the user id.
     */
    val io: FileIO by lazy { FileIO(user.id) }

    companion object {
        var current: Session? = null
            private set

        fun open(user: User) {
            Prefs.currentUser = user
            current = Session(user)
            RxBus.defaultBus.post(SessionChangeEvent(true))
        }

        fun close() {
            Prefs.currentUser = null
            current = null
            RxBus.defaultBus.post(SessionChangeEvent(false))
        }

        fun tryToAutoOpen() {
            current = Prefs.currentUser?.let { Session(it) }
        }
    }
}

/**
 * The context is not used; this returns the current session or null.
 */
fun getSession(context: Context): Session? = Session.current
