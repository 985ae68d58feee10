/*
 * Extension helpers that resolve colors, strings, drawables and theme attributes through the
 * shared instance context. They also convert between dp, sp and pixels, pack and unpack RGB
 * integers, and read Cursor columns by name. Any object can be serialized to a JSON request body
 * with the shared gson.
 */
package cn.talneno.core.extensions

import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.EditText
import cn.talneno.core.Core.Companion.gson
import cn.talneno.core.Core.Companion.instance
import cn.talneno.core.R
import cn.talneno.core.store.Prefs
import cn.talneno.core.utils.KeyboardUtils
import kotlin.math.roundToInt
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.displayMetrics

fun Int.resColor(): Int {
    return instance.resources.getColor(this)
}

fun Int.resString(): String {
    return instance.getString(this)
}

fun Int.resDrawable(): Drawable {
    return try {
        instance.resources.getDrawable(this)
    } catch (e: Throwable) {
        e.printStackTrace()
        // Any failure, such as a missing resource id, is printed and answered with the transparent
        // color resource as a drawable.
        R.color.transparent.resDrawable()
    }
}

fun Int.resString(vararg formatArgs: Any?): String {
    return instance.getString(this, *formatArgs)
}

inline fun Int.asDp(): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), instance.displayMetrics
).toInt()

/**
 * Reverses asDp by dividing by density and rounding, so 90 px at density 3.0 gives 30.
 */
inline fun Int.asPX(): Int = (this / instance.displayMetrics.density).roundToInt()

inline fun Int.asSp(): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_SP, this.toFloat(), instance.displayMetrics
)

/**
 * Treats the receiver as 0xRRGGBB, so 0x336699 gives red 51, green 102 and blue 153 with the given
 * alpha.
 */
inline fun Int.toColor(alpha: Int = 255): Int {
    return Color.argb(alpha,
        this / (256 * 256),
        this % (256 * 256) / 256,
        this % (256)
    )
}

/**
 * Reverses toColor by dropping alpha, so 0xFF336699 becomes 0x336699.
 */
inline fun Int.toColorInt(): Int {
    return with(this) {
        Color.red(this) * 256 * 256 +
                Color.green(this) * 256 +
                Color.blue(this)
    }
}

inline fun Float.asDp(): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
    this,
    instance.displayMetrics
)

inline fun Float.asPX() = this / instance.displayMetrics.density
inline fun Float.asSp() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
    this,
    instance.displayMetrics
)

inline fun EditText.showKeyboard() = KeyboardUtils.showKeyboard(this)
inline fun EditText.showKeyboardAndSelectAll() = KeyboardUtils.showKeyboardAndSelectAll(this)
inline fun EditText.showKeyboardAndSelectEnd() = KeyboardUtils.showKeyboardAndSelectEnd(this)
inline fun Cursor.getString(columnName: String): String = getString(getColumnIndexOrThrow(columnName))
inline fun Cursor.getLong(columnName: String): Long = getLong(getColumnIndexOrThrow(columnName))

inline fun Int.resAttrColor(): Int {
    // Dark mode resolves the attribute against AppTheme, otherwise against AppThemeLight; an
    // absent attribute yields 0.
    val theme = if (Prefs.darkMode) {
        R.style.AppTheme
    } else {
        R.style.AppThemeLight
    }
    val typedArray = instance.theme.obtainStyledAttributes(theme, intArrayOf(this))
    val color = typedArray.getColor(0, 0)
    typedArray.recycle()
    return color
}

inline fun Int.resAttrDrawable(): Int {
    val theme = if (Prefs.darkMode) {
        R.style.AppTheme
    } else {
        R.style.AppThemeLight
    }
    val typedArray = instance.theme.obtainStyledAttributes(theme, intArrayOf(this))
    // Returns the resource id that the attribute points to, or 0 when it is unset.
    val res = typedArray.getResourceId(0, 0)
    typedArray.recycle()
    return res
}

inline fun Any.toRequestBody(): RequestBody {
    // Serializes with the shared gson and marks the body as UTF-8 JSON.
    return gson.toJson(this).toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())
}


/**
 * Property forms of asDp and asSp that can be written without parentheses, as in 16.asDp.
 */
val Int.asDp: Int
    get() = asDp()

val Int.asSp: Float
    get() = asSp()
