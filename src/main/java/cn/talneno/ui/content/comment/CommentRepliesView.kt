/*
 * Renders a comment's replies as a vertical stack of text rows under the comment. setData stores
 * the content id and comment, then rebuilds every child view. At most MAX_REPLY_COUNT replies are
 * shown, followed by a "view more" label when the reply list is longer. Taps on the container or
 * on any reply row open CommentActivity for this comment.
 */
package cn.talneno.ui.content.comment

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.resColor
import cn.talneno.core.widget.LinkTextView
import cn.talneno.model.Comment
import cn.talneno.ui.content.ContentHelper
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor

class CommentRepliesView : LinearLayout {

    /**
     * Set only through setData; reading it earlier throws because it is lateinit.
     */
    lateinit var id: String

    lateinit var comment: Comment

    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
    }

    fun setData(id: String, comment: Comment) {
        this.id = id
        this.comment = comment
        initView()
    }

    private fun initView() {
        // Clears earlier rows so repeated setData calls do not stack duplicates.
        removeAllViews()
        comment.comments?.let {

            // An empty list gives the empty range 0..-1, so no rows are added; a list of 5 gives
            // 0..1.
            for (i in 0..Math.min(it.size, MAX_REPLY_COUNT) - 1) {
                val comment = it.get(i)

                val tagTextView = LinkTextView(context, null)
                tagTextView.textSize = 20f
                tagTextView.textColor = Color.parseColor("#666666")
                tagTextView.maxLines = 5
                tagTextView.ellipsize = TextUtils.TruncateAt.END
                tagTextView.setLineSpacing(0f, 1.2f)//调整行间距
                // Builds the text as "@name[userId]：detail" before passing it to ContentHelper.
                tagTextView.text = ContentHelper.getCommentContent("@${comment.user?.name}[${comment.user?.id}]：${comment.detail}")
                // Forwards the tap to this container, so reply text triggers the same handler as
                // the row.
                tagTextView.onClick {
                    (tagTextView.parent as LinearLayout).callOnClick()
                }

                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The first row gets no top margin (min(0,1)=0) and each later row gets 5dp.
                layoutParams.topMargin = 5.asDp() * Math.min(i, 1)
                this.addView(tagTextView, layoutParams)
            }

            if (it.size > MAX_REPLY_COUNT) {
                val textTV = TextView(context)
                textTV.textSize = 20f
                textTV.textColor = resColor(R.color.accent)
                textTV.setLineSpacing(0f, 1.2f)//调整行间距
                // Uses the field's commentCount, not the list size: a commentCount of 7 gives 5.
                textTV.text = "查看其他${comment.commentCount - MAX_REPLY_COUNT}条回复"

                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.topMargin = 1.asDp()
                this.addView(textTV, layoutParams)
            }

            this.onClick {
                AnkoInternals.internalStartActivity(context, CommentActivity::class.java,
                        arrayOf(Pair("id", id),
                                Pair("comment_id", comment.id)))
            }
        }
    }

    companion object {
        //最大回复数量
        val MAX_REPLY_COUNT = 2
    }
}
