// Stand-in for SlimAdapter (net.idik.lib.slimadapter), which no registry here serves: the adapter the app
// builds its lists with. register<T> is reified because Kotlin lambdas carry no generic type to read T from.
package net.idik.lib.slimadapter

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

open class SlimAdapter : AbstractSlimAdapter() {

    /** Binds items of type [T] to [layoutRes]; [injector] fills each one's views. */
    inline fun <reified T> register(@LayoutRes layoutRes: Int, injector: SlimInjector<T>): SlimAdapter =
        register(layoutRes, T::class.java, injector)

    /** Sets this adapter on [recyclerView]. */
    fun attachTo(recyclerView: RecyclerView): SlimAdapter {
        recyclerView.adapter = this
        return this
    }

    /** Same as attachTo, typed as the caller's SlimAdapter subclass. */
    @JvmName("attachToAs")
    @Suppress("UNCHECKED_CAST")
    fun <T : SlimAdapter> attachTo(recyclerView: RecyclerView): T {
        recyclerView.adapter = this
        return this as T
    }

    companion object {
        @JvmStatic
        fun create(): SlimAdapter = SlimAdapter()

        @JvmStatic
        fun <T : SlimAdapter> create(clazz: Class<T>): T = clazz.getDeclaredConstructor().newInstance()
    }
}
