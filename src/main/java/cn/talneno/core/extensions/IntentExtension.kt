/*
 * Factory functions that build a BindLoader for a key, typed for an Activity extra or a Fragment
 * argument.
 */
package cn.talneno.core.extensions

import android.app.Activity
import androidx.fragment.app.Fragment

fun <T> bindExtra(key: String): BindLoader<Activity, T> {
    return BindLoader<Activity, T>(key)
}

fun <T> bindArgument(key: String): BindLoader<Fragment, T> {
    return BindLoader<Fragment, T>(key)
}
