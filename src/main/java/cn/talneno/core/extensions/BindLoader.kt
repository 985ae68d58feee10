/*
 * Supplies each delegated property with a read-only delegate built from the stored key.
 */
package cn.talneno.core.extensions

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class BindLoader<T, ET>(private val key: String) {
    operator fun provideDelegate(thisRef: T, prop: KProperty<*>): ReadOnlyProperty<T, ET> = IntentDelegate(key)
}
