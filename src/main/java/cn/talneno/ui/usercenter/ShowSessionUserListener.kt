/*
 * On a session change, points the user center fragment at the current session's user, but only
 * while the fragment is hosted by MainActivity and a session exists.
 */
package cn.talneno.ui.usercenter

import android.widget.RelativeLayout
import cn.talneno.R
import cn.talneno.core.bus.SessionChangeEvent
import cn.talneno.core.store.Session
import cn.talneno.ui.MainActivity

internal class ShowSessionUserListener(private val fragment: UserCenterFragment) : (SessionChangeEvent) -> Unit {

    override fun invoke(it: SessionChangeEvent) {
        val activity = fragment.activity
        if (activity != null && activity is MainActivity) {
            Session.current?.let { session ->
                fragment.view!!.findViewById<RelativeLayout>(R.id.actionRL).post {
                    fragment.id = session.user.id
                    fragment.user = session.user
                }
            }
        }
    }
}
