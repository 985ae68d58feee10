/*
 * Stores the recent-search list as Gson JSON under a string-resource key through Remember. Each
 * read parses a fresh list, so edits persist only when the property is assigned.
 */
package cn.talneno.model

import cn.talneno.R
import cn.talneno.core.Core
import cn.talneno.core.extensions.resString
import cn.talneno.core.widget.Remember
import com.google.gson.reflect.TypeToken

object KPrefs {

    /**
     * A missing key reads as an empty string, which Gson parses to null, so the getter returns an
     * empty list.
     */
    var recentSearch: ArrayList<String>
        get() = Core.gson.fromJson<ArrayList<String>>(
            Remember.getString(resString(R.string.key_recent_search), ""),
            object : TypeToken<ArrayList<String>>() {}.type
        ) ?: arrayListOf()
        set(value) = Remember.putString(resString(R.string.key_recent_search), Core.gson.toJson(value))

    fun clear() {
        recentSearch = arrayListOf()
    }
}
