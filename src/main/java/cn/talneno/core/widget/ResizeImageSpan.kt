/*
 * An ImageSpan loaded from a Uri that also keeps a container width, while its size is still
 * measured by ImageSpan itself. A private helper caches the span's drawable behind a weak
 * reference.
 */
package cn.talneno.core.widget

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.style.ImageSpan
import android.view.Gravity
import java.lang.ref.WeakReference

class ResizeImageSpan(context: Context, uri: Uri, val containerWidth: Int) : ImageSpan(context, uri) {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fontMetricsInt: Paint.FontMetricsInt?): Int {
        // Sizing is left wholly to ImageSpan, which measures from the drawable's bounds.
        return super.getSize(paint, text, start, end, fontMetricsInt)
    }

    /* get the Bounds for the drawable */
    private fun getResizedDrawableBounds(d: Drawable?): Rect {
        // without a usable width keep the intrinsic bounds, no custom scaling
        if (d == null || d.intrinsicWidth == 0) return if (d == null) {
            throw NullPointerException()
        } else {
            Rect(0, 0, d.intrinsicWidth, d.intrinsicHeight)
        }

        val bitmapDrawable = d as BitmapDrawable
        // continue with resize bitmapDrawables
        bitmapDrawable.gravity = Gravity.CENTER
        val ry = 100
        d.setBounds(0, 0, 0, ry)
        return bitmapDrawable.bounds
    }

    private var mDrawableRef: WeakReference<Drawable>? = null

    /**
     * Returns the referenced drawable while it is still reachable. If it was collected or never
     * cached, it reads drawable again and stores a fresh weak reference, so this cache alone never
     * keeps the drawable alive.
     */
    private fun getCachedDrawable(): Drawable? {
        val wr = mDrawableRef
        var d: Drawable? = null
        if (wr != null) d = wr.get()
        if (d == null) {
            d = drawable
            mDrawableRef = WeakReference<Drawable>(d)
        }
        return d
    }

}
