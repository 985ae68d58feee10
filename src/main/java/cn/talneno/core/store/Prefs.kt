/*
 * Maps app settings onto Remember with one property per stored value, so every read and write goes
 * straight through and nothing is cached here. The current user is stored as JSON under the
 * English app name as its key. When no value is stored, dark mode and protocol agreement default
 * to off, and the group page prompt defaults to on.
 */
package cn.talneno.core.store

import cn.talneno.core.Core
import cn.talneno.core.R
import cn.talneno.core.extensions.resString
import cn.talneno.core.model.User
import cn.talneno.core.widget.Remember

object Prefs {

    var currentUser: User?
        get() {
            // An empty string is what the getter parses when no user was ever saved.
            val json = Remember.getString(R.string.app_name_en.resString(), "")
            return Core.gson.fromJson(json, User::class.java)
        }
        set(value) {
            Remember.putString(R.string.app_name_en.resString(), Core.gson.toJson(value))
        }

    var darkMode: Boolean
        get() = Remember.getBoolean("dark_mode", false)
        set(value) {
            Remember.putBoolean("dark_mode", value)
        }

    var protocolAgreed: Boolean
        get() = Remember.getBoolean("protocol_agreed", false)
        set(value) {
            Remember.putBoolean("protocol_agreed", value)
        }

    var groupPagePrompt: Boolean
        get() = Remember.getBoolean("group_page_prompt", true)
        set(value) {
            Remember.putBoolean("group_page_prompt", value)
        }
}
