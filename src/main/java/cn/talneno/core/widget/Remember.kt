/*
 * Thin wrapper over one private SharedPreferences file. init opens it by name and must run before
 * any get or put, because the lateinit field throws otherwise. Puts use apply, so they return
 * before the write reaches disk.
 */
package cn.talneno.core.widget

import android.content.Context
import android.content.SharedPreferences

/**
 * 描述: 键值存储 (SharedPreferences)，Prefs 与 KPrefs 的底层
 */
object Remember {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context, name: String) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getString(key: String, def: String?): String? = prefs.getString(key, def)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
