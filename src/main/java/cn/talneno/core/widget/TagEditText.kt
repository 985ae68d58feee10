/*
 * EditText that watches for a typed @ and deletes a whole valid mention on backspace. The text
 * watcher reports a single inserted @ to the listener. onKeyDown hands the delete key to
 * deleteMention and falls back to normal deletion when it declines. The listener also decides
 * which mentions count as valid.
 */
package cn.talneno.core.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

/**
 * 描述: 支持 @ 提及的输入框。输入 @ 时回调 onMentionCharacterInput；
 * 删除时光标前是一个有效的 "@名字 " 则整体删除
 */
open class TagEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    interface OnMentionInputListener {
        fun onMentionCharacterInput(tag: String?)
        fun isMentionValid(mentionText: String?): Boolean
    }

    private var listener: OnMentionInputListener? = null

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // count == 1 means exactly one character was inserted, so pasting "@Tom" (count 4)
                // does not trigger the callback.
                if (count == 1 && s?.getOrNull(start) == '@') listener?.onMentionCharacterInput("@")
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun setOnMentionInputListener(l: OnMentionInputListener?) {
        listener = l
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteMention()) return true
        return super.onKeyDown(keyCode, event)
    }

    /** 光标前的 "@名字 " 是有效提及时整体删除 */
    fun deleteMention(): Boolean {
        val end = selectionStart
        val editable = text ?: return false
        // Only a collapsed cursor after the start qualifies; a selection is deleted normally.
        if (end != selectionEnd || end <= 0) return false
        val before = editable.substring(0, end)
        val at = before.lastIndexOf('@')
        if (at < 0) return false
        val mention = before.substring(at).trimEnd()
        // Example: "hi @Tom " with the cursor at 8 gives at 3 and mention "@Tom", and if that is
        // valid, positions 3 to 8 are removed, trailing space included. "@Tom Lee" contains a
        // space and returns false, as does a null listener.
        if (mention.contains(' ') || listener?.isMentionValid(mention) != true) return false
        editable.delete(at, end)
        return true
    }
}
