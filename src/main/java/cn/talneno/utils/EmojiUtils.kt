/*
 * Maps an emoji string to its display name from the bundled emoji_names.json. The file is loaded
 * once, on first access to data.
 */
package cn.talneno.utils

import cn.talneno.core.Core
import com.google.gson.reflect.TypeToken

object EmojiUtils {
    val data: Array<Map<String, String>> by lazy {
        val inputStream = Core.instance.assets.open("emoji_names.json")
        val content = inputStream.bufferedReader().use { it.readText() }
        val gson = Core.gson
        val dataType = object : TypeToken<Array<Map<String, String>>>() {}.type
        gson.fromJson(content, dataType)
    }

    fun getName(emoji: String): String {
        // Linear scan: the first entry whose "code" matches wins. No match, or a match without
        // "name", gives "".
        data.forEach {
            if (it["code"] == emoji) {
                return it["name"] ?: ""
            }
        }
        return ""
    }
}
