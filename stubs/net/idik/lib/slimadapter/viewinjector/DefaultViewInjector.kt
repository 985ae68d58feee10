// Stand-in for SlimAdapter's DefaultViewInjector (net.idik.lib.slimadapter.viewinjector), which no registry
// here serves: acts on the views under one item view, found by id and cached.
package net.idik.lib.slimadapter.viewinjector

import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class DefaultViewInjector(private val itemView: View) : IViewInjector<DefaultViewInjector>() {

    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T {
        var view = views.get(id)
        if (view == null) {
            view = itemView.findViewById(id)
                ?: throw IllegalArgumentException("no view with id 0x${Integer.toHexString(id)} in this item")
            views.put(id, view)
        }
        return view as T
    }

    override fun text(id: Int, text: CharSequence?) = apply { findViewById<TextView>(id).text = text }

    override fun textColor(id: Int, color: Int) = apply { findViewById<TextView>(id).setTextColor(color) }

    override fun image(id: Int, drawableRes: Int) = apply { findViewById<ImageView>(id).setImageResource(drawableRes) }

    override fun background(id: Int, res: Int) = apply { findViewById<View>(id).setBackgroundResource(res) }

    override fun background(id: Int, drawable: Drawable?) = apply { findViewById<View>(id).background = drawable }

    override fun visibility(id: Int, visibility: Int) = apply { findViewById<View>(id).visibility = visibility }

    override fun visible(id: Int) = visibility(id, View.VISIBLE)

    override fun invisible(id: Int) = visibility(id, View.INVISIBLE)

    override fun gone(id: Int) = visibility(id, View.GONE)

    override fun selected(id: Int, selected: Boolean) = apply { findViewById<View>(id).isSelected = selected }

    override fun enable(id: Int) = apply { findViewById<View>(id).isEnabled = true }

    override fun setClickListener(id: Int, listener: View.OnClickListener?) = apply { findViewById<View>(id).setOnClickListener(listener) }

    override fun longClicked(id: Int, listener: View.OnLongClickListener?) =
        apply { findViewById<View>(id).setOnLongClickListener(listener) }

    override fun <V : View> with(id: Int, action: IViewInjector.Action<V>) = apply { action.action(findViewById(id)) }
}
