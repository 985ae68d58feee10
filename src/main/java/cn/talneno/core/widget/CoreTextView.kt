/*
 * A plain AppCompatTextView subclass that takes a nullable Context and passes it on non-null.
 */
package cn.talneno.core.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class CoreTextView(context: Context?, attrs: AttributeSet? = null) :
    AppCompatTextView(context!!, attrs)
