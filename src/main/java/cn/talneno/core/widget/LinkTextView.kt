/*
 * A TextView that renders HTML and handles taps and long presses on clickable spans itself. On
 * creation it installs a lazily created, reused LocalLinkMovementMethod. On ACTION_DOWN that
 * method selects the span, marks it pressed and schedules a long click after LONG_CLICK_DELAY. On
 * ACTION_UP it fires onClick if the release came sooner. The movement method also sets linkHit on
 * the view, which lets onTouchEvent report touches outside links as unhandled.
 */
package cn.talneno.core.widget

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.method.Touch
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import cn.talneno.core.utils.AccentClickableSpan
import cn.talneno.core.utils.CoreClickableSpan

class LinkTextView(context: Context?, attrs: AttributeSet?) : AppCompatTextView(context!!, attrs) {
    /**
     * When true, onTouchEvent returns only whether a span was hit, so taps on plain text go on to
     * parent views.
     */
    var dontConsumeNonUrlClicks = true
    var linkHit = false

    init {
        // A transparent highlight hides the selection that is set over a pressed span.
        highlightColor = Color.TRANSPARENT
        movementMethod = LocalLinkMovementMethod.instance
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // This is cleared before every touch so that a stale hit from an earlier gesture is not
        // reported.
        linkHit = false
        val res = super.onTouchEvent(event)
        return if (dontConsumeNonUrlClicks) linkHit else res
    }

    class LocalLinkMovementMethod : LinkMovementMethod() {
        var lastDownTime: Long = 0
        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            // Only DOWN and UP count as link gestures. Moves and other actions go straight to
            // scrolling.
            if (event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_DOWN) {
                return Touch.onTouchEvent(widget, buffer, event)
            }
            var x1 = event.x
            var y1 = event.y

            // Touch coordinates are turned into layout coordinates. A tap at y 50 with 10 top
            // padding and scrollY 100 maps to layout y 140.
            x1 -= widget.totalPaddingLeft.toFloat()
            y1 -= widget.totalPaddingTop.toFloat()

            x1 += widget.scrollX.toFloat()
            y1 += widget.scrollY.toFloat()

            val layout = widget.layout
            val line: Int = layout.getLineForVertical(y1.toInt())
            val off = layout.getOffsetForHorizontal(line, x1)
            val link = buffer.getSpans(off, off, ClickableSpan::class.java)
            // When no span is under the touch, the selection is cleared, the touch still scrolls
            // and false is returned.
            if (link.isEmpty()) {
                Selection.removeSelection(buffer)
                Touch.onTouchEvent(widget, buffer, event)
                return false
            }
            if (event.action == MotionEvent.ACTION_UP) {
                // A zero here means the delayed long-press task already ran, so the release
                // triggers nothing more.
                if (lastDownTime != 0L) {
                    // A release 300 ms after DOWN is a click. A later release long-clicks here
                    // only if the delayed task has not yet fired.
                    if (System.currentTimeMillis() - lastDownTime < LONG_CLICK_DELAY) {
                        link[0].onClick(widget)
                    } else {
                        if (link[0] is CoreClickableSpan) {
                            (link[0] as CoreClickableSpan).onLongClick(widget)
                        }
                    }
                    lastDownTime = 0
                }
                (link[0] as? AccentClickableSpan)?.pressed = false
                widget.postInvalidate()
            } else {
                Selection.setSelection(
                    buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(
                        link[0]
                    )
                )
                (link[0] as? AccentClickableSpan)?.pressed = true
                widget.postInvalidate()
                lastDownTime = System.currentTimeMillis()
                // This fires the long click only if no UP has zeroed lastDownTime within
                // LONG_CLICK_DELAY.
                widget.postDelayed({
                    if (lastDownTime != 0L) {
                        (link[0] as? CoreClickableSpan)?.onLongClick(widget)
                        lastDownTime = 0
                    }
                    (link[0] as? AccentClickableSpan)?.pressed = false
                    widget.postInvalidate()
                }, LONG_CLICK_DELAY)
            }
            if (widget is LinkTextView) {
                widget.linkHit = true
            }
            return true
        }

        companion object {
            /**
             * Views that take instance share this object, and with it the same lastDownTime.
             */
            var sInstance: LocalLinkMovementMethod? = null
            val instance: LocalLinkMovementMethod?
                get() {
                    if (sInstance == null) sInstance = LocalLinkMovementMethod()
                    return sInstance
                }

            /**
             * 长按延时时间，单位ms
             */
            const val LONG_CLICK_DELAY = 500L
        }
    }

    @Suppress("DEPRECATION")
    fun setTextViewHTML(html: String?) {
        // Html.fromHtml turns tags into spans. For example, an anchor becomes a URLSpan, which is
        // a ClickableSpan that LocalLinkMovementMethod handles.
        val sequence: CharSequence = Html.fromHtml(html)
        val urls = SpannableStringBuilder(sequence)
        text = urls
    }
}
