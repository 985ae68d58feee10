/*
 * Bolds and underlines a fixed character range of a footer TextView's existing text and turns on
 * link handling, as an action applied to that view.
 */
package cn.talneno.ui.content

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import net.idik.lib.slimadapter.viewinjector.IViewInjector

/**
 * Holds no state, so the single instance can be reused for every view it is applied to.
 */
internal object ChooseGroupFooterLinkAction : IViewInjector.Action<TextView> {
    override fun action(view: TextView) {
        // Lets any clickable spans already in the text respond to taps.
        view.movementMethod = LinkMovementMethod.getInstance()
        // Offsets 22 to 31 cover nine characters, so the text must be at least 31 characters long,
        // or setSpan throws IndexOutOfBoundsException.
        val spannable = SpannableStringBuilder(view.text)
        // Underline and bold the fixed link part of the footer text
        spannable.setSpan(UnderlineSpan(), 22, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 22, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.setText(spannable)
    }
}
