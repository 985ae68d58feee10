// Stand-in for SlimAdapter's IViewInjector (net.idik.lib.slimadapter.viewinjector), which no registry here
// serves: what an injector can do to the views of one list item; each call returns the injector (VI) so calls
// chain. VI is covariant so that the IViewInjector<*> an injector lambda receives also passes as
// IViewInjector<IViewInjector<*>> (ContentDetailActivity.inflateContent). An abstract class rather than an
// interface only so that the explicit-type-argument form clicked<View>(id, listener) can have its own JVM name.
// It declares no image(id, String), imageCircle, imageRadius, imageAvatar or getContext: the app has its own
// extensions with those names, which members would shadow.
package net.idik.lib.slimadapter.viewinjector

import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes

abstract class IViewInjector<out VI : IViewInjector<VI>> {

    fun interface Action<V : View> {
        fun action(view: V)
    }

    abstract fun <T : View> findViewById(@IdRes id: Int): T

    abstract fun text(@IdRes id: Int, text: CharSequence?): VI

    abstract fun textColor(@IdRes id: Int, color: Int): VI

    abstract fun image(@IdRes id: Int, @DrawableRes drawableRes: Int): VI

    /** Sets the background from a resource (drawable or colour). */
    abstract fun background(@IdRes id: Int, res: Int): VI

    abstract fun background(@IdRes id: Int, drawable: Drawable?): VI

    abstract fun visibility(@IdRes id: Int, visibility: Int): VI

    abstract fun visible(@IdRes id: Int): VI

    abstract fun invisible(@IdRes id: Int): VI

    abstract fun gone(@IdRes id: Int): VI

    abstract fun selected(@IdRes id: Int, selected: Boolean): VI

    /** Enables the view. */
    abstract fun enable(@IdRes id: Int): VI

    fun clicked(@IdRes id: Int, listener: View.OnClickListener?): VI = setClickListener(id, listener)

    /** clicked with an (unused) view type argument, as some callers write it: clicked<View>(id, listener). */
    @JvmName("clickedAs")
    fun <V : View> clicked(@IdRes id: Int, listener: View.OnClickListener?): VI = setClickListener(id, listener)

    protected abstract fun setClickListener(@IdRes id: Int, listener: View.OnClickListener?): VI

    abstract fun longClicked(@IdRes id: Int, listener: View.OnLongClickListener?): VI

    /** Runs [action] on the view [id]. */
    abstract fun <V : View> with(@IdRes id: Int, action: Action<V>): VI
}
