// Stand-in for Anko (org.jetbrains.anko), which no registry here serves: the few View/Context helpers
// the app calls, written from its call sites (see /work/shared/census/libraries.md).
@file:JvmName("AnkoKt")

package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

/** Sets a click listener. Takes `(View) -> Unit`, so lambdas and objects typed `(View?) -> Unit` fit too. */
fun View.onClick(l: (View) -> Unit) {
    setOnClickListener { v -> l(v) }
}

/** Starts activity [T] with [params] as the Intent's extras. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    AnkoInternals.internalStartActivity(this, T::class.java, params)
}

val Context.displayMetrics: DisplayMetrics
    get() = resources.displayMetrics

val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)

/** Runs [f] now when on the main thread, else posts it there. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

/** On an androidx Fragment: looks the id up in the fragment's view. */
@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> Fragment.find(id: Int): T = view?.findViewById<View>(id) as T

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: throw UnsupportedOperationException("the background is no colour")
    set(value) = setBackgroundColor(value)

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

var ImageView.image: Drawable?
    get() = drawable
    set(value) = setImageDrawable(value)

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("an ImageView does not keep its resource id")
    set(value) = setImageResource(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
