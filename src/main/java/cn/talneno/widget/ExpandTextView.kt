/*
 * Shows text that, when its layout needs more than maxLineCount lines, is cut to that many lines
 * ending in "… " and a clickable expand label, and when expanded shows all of it, optionally
 * followed by a collapse label. setText stores the text and callback and calls setChanged, which
 * lays the full text out in a StaticLayout at the width from lineWidth. It then picks one of three
 * results and reports it to the callback as onLoss, onExpand or onCollapse. A tap on a label
 * toggles the view itself only when no callback is set; otherwise it calls onExpandClick or
 * onCollapseClick and leaves the re-layout to the callback. onTouchEvent and performClick together
 * keep a tap on a label from also firing the view's own click. The setters only change fields,
 * which take effect at the next setText or setChanged.
 */
package cn.talneno.widget

import android.content.Context
import android.graphics.Color
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import cn.talneno.R

/**
 * 可展开收起的文字：超过 maxLineCount 行时收起显示，末尾追加展开文字，点击展开/收起
 */
open class ExpandTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Must be at least 1 whenever the text can exceed it, since collapsedText reads line
     * maxLineCount - 1.
     */
    private var maxLineCount = 3
    private var collapseText = "收起"
    private var expandText = "展开"
    private var collapseTextColor = ContextCompat.getColor(context, R.color.accent)
    private var expandTextColor = ContextCompat.getColor(context, R.color.accent)
    private var collapseEnable = false
    private var underlineEnable = true
    private var marginStartPX = 0
    private var marginEndPX = 0

    /**
     * The full text; every layout is measured from it, while the view's own text may be a
     * shortened copy with label spans.
     */
    private var origin: CharSequence = ""
    private var expanded = false
    private var callback: Callback? = null

    // 本次点击落在链接文字上，不再触发整个 View 的点击
    private var linkClicked = false

    init {
        // The movement method makes ClickableSpan.onClick fire on a tap, and the transparent
        // highlight keeps the tapped label from being shaded.
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }

    fun setMaxLineCount(count: Int) {
        maxLineCount = count
    }

    fun setCollapseText(text: String) {
        collapseText = text
    }

    fun setExpandText(text: String) {
        expandText = text
    }

    fun setCollapseTextColor(color: Int) {
        collapseTextColor = color
    }

    fun setExpandTextColor(color: Int) {
        expandTextColor = color
    }

    // 展开后是否在末尾显示收起文字
    fun setCollapseEnable(enable: Boolean) {
        collapseEnable = enable
    }

    fun setUnderlineEnable(enable: Boolean) {
        underlineEnable = enable
    }

    // 左右外边距，View 尚未测量时用屏幕宽度减去外边距计算每行宽度
    fun setMarginStartPX(px: Int) {
        marginStartPX = px
    }

    fun setMarginEndPX(px: Int) {
        marginEndPX = px
    }

    fun setText(text: CharSequence, expanded: Boolean, callback: Callback?) {
        this.origin = text
        // A null callback means the labels toggle the view directly.
        this.callback = callback
        setChanged(expanded)
    }

    // 切换展开/收起状态并重新排版
    fun setChanged(expanded: Boolean) {
        this.expanded = expanded
        val width = lineWidth()
        // The layout uses the view's paint, spacing and font padding so its line count matches
        // what the view would draw.
        @Suppress("DEPRECATION")
        val layout = StaticLayout(origin, paint, width, Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
        when {
            // Text that fits is shown plain with no label, even when expanded is true.
            layout.lineCount <= maxLineCount -> {
                text = origin
                callback?.onLoss()
            }
            expanded -> {
                val builder = SpannableStringBuilder(origin)
                if (collapseEnable) {
                    builder.append(" ")
                    appendAction(builder, collapseText, collapseTextColor) {
                        // callback is read when the label is tapped, so a callback passed by a
                        // later setText is the one used.
                        if (callback == null) setChanged(false) else callback?.onCollapseClick()
                    }
                }
                text = builder
                callback?.onExpand()
            }
            else -> {
                text = collapsedText(layout, width)
                callback?.onCollapse()
            }
        }
    }

    private fun lineWidth(): Int {
        // Before measuring, width is 0; e.g. a 1080 px screen with 48 px margins each side gives
        // 984, then compound padding of 32 + 32 leaves 920.
        val viewWidth = if (width > 0) width else resources.displayMetrics.widthPixels - marginStartPX - marginEndPX
        // Keeps the layout width positive when padding exceeds the available width.
        return (viewWidth - compoundPaddingLeft - compoundPaddingRight).coerceAtLeast(1)
    }

    // 保留前 maxLineCount 行，最后一行截短到能放下「… 展开」
    private fun collapsedText(layout: Layout, width: Int): CharSequence {
        val lineStart = layout.getLineStart(maxLineCount - 1)
        var end = layout.getLineVisibleEnd(maxLineCount - 1)
        // Measures the same "… " plus label that is appended below, so the trimmed line has room
        // for it.
        val suffixWidth = paint.measureText("… $expandText")
        // Drops one character at a time until the last line's kept part plus the suffix fits, also
        // dropping a trailing newline so the suffix stays on that line; e.g. width 900 and suffix
        // 120 trim the line to at most 780. It stops at the line start, emptying the line if the
        // suffix alone is too wide.
        while (end > lineStart && (origin[end - 1] == '\n' || paint.measureText(origin, lineStart, end) + suffixWidth > width)) {
            end--
        }
        // Keeps an emoji or other surrogate pair from being split into a lone high surrogate.
        if (end > 0 && Character.isHighSurrogate(origin[end - 1])) end--
        val builder = SpannableStringBuilder(origin.subSequence(0, end)).append("… ")
        appendAction(builder, expandText, expandTextColor) {
            if (callback == null) setChanged(true) else callback?.onExpandClick()
        }
        return builder
    }

    private fun appendAction(builder: SpannableStringBuilder, text: String, color: Int, action: () -> Unit) {
        // Records where the label begins so the span covers only the label.
        val start = builder.length
        builder.append(text)
        builder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                // Colour and underline are applied each time the span draws, overriding the link
                // style.
                ds.color = color
                ds.isUnderlineText = underlineEnable
            }

            override fun onClick(widget: View) {
                action()
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Set before super handles the event, because the span's click and the later performClick
        // both follow from that call.
        if (event.action == MotionEvent.ACTION_UP) {
            linkClicked = hasLinkAt(event)
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        if (linkClicked) {
            // The flag is cleared so the next tap off a label clicks normally; returning true
            // reports the click as handled.
            linkClicked = false
            return true
        }
        return super.performClick()
    }

    private fun hasLinkAt(event: MotionEvent): Boolean {
        val layout = layout ?: return false
        val spanned = text as? Spanned ?: return false
        // Converts the touch point to layout coordinates by removing padding and adding scroll.
        val x = event.x - totalPaddingLeft + scrollX
        val y = event.y.toInt() - totalPaddingTop + scrollY
        val line = layout.getLineForVertical(y)
        // getOffsetForHorizontal returns the nearest offset even past a line's end, so without
        // this check a tap in the blank space after a short line would hit a label ending that
        // line.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return false
        val offset = layout.getOffsetForHorizontal(line, x)
        // Matches any clickable span that covers or touches the tapped offset.
        return spanned.getSpans(offset, offset, ClickableSpan::class.java).isNotEmpty()
    }
}
