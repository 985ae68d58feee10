package cn.talneno.core.wrapper

import android.graphics.Color

/**
 * Holds a divider color as an ARGB int, parsed from "#dddddd" by default.
 */
data class Divider(val colorInt: Int = Color.parseColor("#dddddd"))
