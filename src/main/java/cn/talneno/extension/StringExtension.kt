/*
 * Display helpers for strings and models: shortening text, classifying paths by extension,
 * relative times, image URLs and sizes, and user verification badges. Most String? helpers return
 * an empty string, false or null for a null receiver instead of failing.
 */
package cn.talneno.extension

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import cn.talneno.R
import cn.talneno.core.Core
import cn.talneno.core.extensions.resDrawable
import cn.talneno.core.model.User
import cn.talneno.model.Content
import cn.talneno.model.Image
import cn.talneno.utils.DateUtils
import cn.talneno.utils.RelativeDateFormat

import com.google.gson.reflect.TypeToken

import java.io.File
import java.util.regex.Pattern

val ImageExtensions = arrayOf("png", "jpg", "jpeg", "gif")
val VideoExtensions = arrayOf("mp4")

/**
 * Appends "..." after the cut, so "abcdef".maxLength(4) gives "abcd...", three characters longer
 * than length.
 */
fun String?.maxLength(length: Int): String {
    if (this == null) return ""
    return if (this.length > length) {
        this.substring(0, length) + "..."
    } else this
}

/**
 * Compares the lowercased text after the last File.separator and the last dot, so "a/B.JPG" counts
 * as an image.
 */
val String?.isImage: Boolean
    get() = ImageExtensions.contains((this?.split(File.separator)?.lastOrNull()?.split(".")?.lastOrNull() ?: "").lowercase())

val String?.isVideo: Boolean
    get() = VideoExtensions.contains((this?.split(File.separator)?.lastOrNull()?.split(".")?.lastOrNull() ?: "").lowercase())

fun String?.toFriendlyTime(): String? {
    if (this == null) return null
    return RelativeDateFormat.format(DateUtils.getDate(this))
}

/**
 * Converts hotContents to JSON and parses it back as List<Content>. If that fails, the error is
 * printed and an empty list is returned.
 */
val User.localHotContents: List<Content>
    get() {
        var data: List<Content> = emptyList()
        try {
            data = Core.gson.fromJson<List<Content>>(
                Core.gson.toJson(hotContents),
                object : TypeToken<List<Content>>() {}.type
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return data
    }

val User.localVerificationDrawable: Drawable
    get() {
        return if (this.verificationType == "talent") resDrawable(R.drawable._user_v)
        else ColorDrawable(Color.TRANSPARENT)
    }

/**
 * A null user is never a talent.
 */
val User?.localIsTalent: Boolean
    get() {
        return this?.verificationType == "talent"
    }

/**
 * Drops everything from the first "!" and requests image info, so "a.jpg!thumb" becomes
 * "a.jpg?x-oss-process=image/info". With no "!", or one at index 0, the string is returned as is.
 */
val String?.imageUrl: String
    get() {
        if (this == null || this.isEmpty()) {
            return ""
        }
        val i = this.indexOf("!")
        return if (i > 0) {
            this.substring(0, i) + "?x-oss-process=image/info"
        } else {
            this
        }
    }

/**
 * Reads [width, height] from a name like "x_w640_h480.jpg", giving [640, 480]. A null image, an
 * unmatched name or a number too large for Int falls back to 1.
 */
val Image?.size: IntArray
    get() {
        val m = Pattern.compile(".*_w([0-9]+)_h([0-9]+)\\..*").matcher(this?.file ?: "")
        while (m.find()) {
            if (m.groupCount() >= 2) {
                return intArrayOf(
                    m.group(1)?.toIntOrNull() ?: 1,
                    m.group(2)?.toIntOrNull() ?: 1
                )
            }
        }
        return intArrayOf(1, 1)
    }

val String?.value: String
    get() {
        return this ?: ""
    }
