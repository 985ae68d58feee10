/*
 * Maps semantic color keys to hex color strings for the dark and light themes, each with a pressed
 * variant. The two lookup functions read Prefs.darkMode on every call, so they follow a theme
 * change at once. They check the key against DarkThemeColors alone, so the four maps have to keep
 * the same keys.
 */
package cn.talneno.extension

import cn.talneno.core.extensions.toColor
import cn.talneno.core.store.Prefs

import java.util.HashMap

val DarkThemeColors: HashMap<String, String> = hashMapOf(
    "primary" to "#CC6666CC",
    "danger" to "#CCEA4335",
    "success" to "#CC34A853",
    "info" to "#CC4285F4",
    "warning" to "#CCFF9900",
    "secondary" to "#B3E6EAF0",
)

val DarkThemeColorsPressed: HashMap<String, String> = hashMapOf(
    "primary" to "#4F5099",
    "danger" to "#AE372C",
    "success" to "#2C7F42",
    "info" to "#3566B6",
    "warning" to "#BD7407",
    "secondary" to "#59E6EAF0",
)

val LightThemeColors: HashMap<String, String> = hashMapOf(
    "primary" to "#6666CC",
    "danger" to "#EA4335",
    "success" to "#34A853",
    "info" to "#4285F4",
    "warning" to "#FF9900",
    "secondary" to "#4DBBBEC4",
)

val LightThemeColorsPressed: HashMap<String, String> = hashMapOf(
    "primary" to "#5B5BB7",
    "danger" to "#D23C2F",
    "success" to "#2E964A",
    "info" to "#3B77DC",
    "warning" to "#E58900",
    "secondary" to "#26BBBEC4",
)

/**
 * A key missing from DarkThemeColors, null included, is replaced by fallback, or by "primary" when
 * no fallback is given. The fallback itself is used without a check.
 */
fun String?.getThemeColor(fallback: String? = null): Int {
    val useKey = if (DarkThemeColors.containsKey(this)) this else fallback ?: "primary"
    return if (Prefs.darkMode) {
        DarkThemeColors[useKey].toColor()
    } else {
        LightThemeColors[useKey].toColor()
    }
}

/**
 * Returns [normal, pressed]. For example, "danger" in dark mode gives the colors of #CCEA4335 and
 * #AE372C, and an unknown key uses "primary".
 */
fun String?.getThemeColorWithPress(): IntArray {
    val useKey = if (DarkThemeColors.containsKey(this)) this else "primary"
    return if (Prefs.darkMode) {
        intArrayOf(DarkThemeColors[useKey].toColor(), DarkThemeColorsPressed[useKey].toColor())
    } else {
        intArrayOf(LightThemeColors[useKey].toColor(), LightThemeColorsPressed[useKey].toColor())
    }
}
