/*
 * Standalone string extensions for MD5 hashing, color parsing, checking the current user id,
 * reading image dimensions from a file name, building emoji names, measuring text width and
 * parsing timestamps. The helpers with nullable receivers return a default for null input. The
 * parsing helpers return a default on failure and print the caught stack trace.
 */
package cn.talneno.core.extensions

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import cn.talneno.core.store.Session

import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date



/**
 * Returns the lowercase hex MD5 of the UTF-8 bytes, or null for a null receiver. A missing
 * algorithm or charset is rethrown as RuntimeException.
 */
fun String?.md5Encode(): String? {
    if (this == null) {
        return null
    }

    val hash: ByteArray

    try {
        hash = MessageDigest.getInstance("MD5").digest(this.toByteArray(charset("UTF-8")))
    } catch (e: NoSuchAlgorithmException) {
        throw RuntimeException("Huh, MD5 should be supported?", e)
    } catch (e: UnsupportedEncodingException) {
        throw RuntimeException("Huh, UTF-8 should be supported?", e)
    }

    val hex = StringBuilder(hash.size * 2)

    for (b in hash) {
        // Masks each byte to 0..255 and zero-pads values below 0x10, so every byte gives two hex
        // digits. For example, -1 becomes "ff" and 5 becomes "05", and a 16-byte digest becomes 32
        // characters.
        if ((b.toInt() and 0xFF) < 0x10) hex.append("0")
        hex.append(Integer.toHexString(b.toInt() and 0xFF))
    }

    return hex.toString()
}

/**
 * Any parse failure, including a null string, falls back to Color.WHITE.
 */
fun String?.toColor() =
        try {
            Color.parseColor(this)
        } catch (e: Throwable) {
            e.printStackTrace()
            Color.WHITE
        }

/**
 * A null or empty id never matches, even when there is no current user.
 */
val String?.isMe: Boolean
    get() = !isNullOrEmpty() && this == Session.current?.user?.id

val String?.imageSize: IntArray
    get() {
        var width = 160.asDp
        var height = 90.asDp

        // Takes the last path segment and keeps it only if it splits into exactly two parts on
        // '.'. The part before the dot is used.
        val str = this?.split("/")?.lastOrNull()?.split('.')?.takeIf { it.size == 2 }?.get(0)

        if (str != null && str.length >= 6) {
            val last = str.substring(str.length - 3, str.length)
            val first = str.substring(str.length - 6, str.length - 3)

            try {
                // The last three characters give the height and the three before them give the
                // width, both in base 36. For "photo04g02i.jpg", "02i" is 90 and "04g" is 160.
                // Height is parsed first, so if only the width fails, the new height is kept with
                // the default width.
                height = Integer.parseInt(last, 36)
                width = Integer.parseInt(first, 36)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        return intArrayOf(width, height)
    }

val String.emojiName: String
    get() {
        val sb = StringBuilder()

        // Writes each code point in hex and joins them with '_', so "AB" becomes "41_42".
        repeat(codePointCount(0, length)) {
            sb.append(Integer.toHexString(codePointAt(offsetByCodePoints(0, it)))).append('_')
        }

        // The sequence "fe0f_20e3" is collapsed to "20e3" in the result.
        return sb.toString().removeSuffix("_").replace("fe0f_20e3", "20e3")
    }

val String.emojiDrawableName: String
    get() = "emoji_$emojiName"

val String.emojiFormat: String
    get() {
        val sb = StringBuilder()

        repeat(codePointCount(0, length)) {
            // Writes each code point in decimal as "[#n;]", so "A" becomes "[#65;]".
            sb.append("[#${ codePointAt(offsetByCodePoints(0, it)) };]")
        }

        return sb.toString()
    }

val String?.widthPX: Int
    get() {
        if (isNullOrBlank()) {
            return 0
        }

        val paint = Paint()
        val rect = Rect()

        // Measures the tight glyph bounds with the default Paint text size.
        paint.getTextBounds(this, 0, this.length, rect)

        return rect.width()
    }

fun String?.widthPXWithSize(sizeSp: Int): Int {
    if (isNullOrBlank()) {
        return 0
    }

    val paint = Paint()
    // Same as widthPX, but with the text size set from sizeSp first.
    paint.textSize = sizeSp.asSp

    val rect = Rect()
    paint.getTextBounds(this, 0, this.length, rect)

    return rect.width()
}


val String?.timeLong: Long
    get() {
        if (this.isNullOrEmpty()) return 0;
        return try {
            // Parses "yyyy-MM-dd HH:mm:ss" in the default time zone. An empty or unparsable value
            // yields 0.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(this).time
        } catch (e: Throwable) {
            e.printStackTrace()
            0
        }
    }


val String?.date: Date?
    get() {
        return try {
            // Uses the same pattern as timeLong, but returns null on any parse failure.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(this)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

val String?.value: String
    get() = this ?: ""

/**
 * Java callers see this wrapper as timeLongOf.
 */
@JvmName("timeLongOf")
fun getTimeLong(time: String?): Long = time.timeLong
