/*
 * Property delegate that reads a value by key from a Fragment's arguments, or otherwise from the
 * Activity intent's extras, and casts it to T without checking.
 */
package cn.talneno.core.extensions

import android.app.Activity
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class IntentDelegate<U, T>(private val key: String) : ReadOnlyProperty<U, T> {
    override fun getValue(thisRef: U, property: KProperty<*>): T {
        val result = if (thisRef is Fragment) {
            thisRef.arguments?.get(key)
        } else {
            (thisRef as Activity).intent?.extras?.get(key)
        }

        return result as T
    }
}
