/*
 * Hides or shows the soft keyboard through InputMethodManager. Hiding uses the focused view's
 * window token and falls back to the decor view when nothing has focus. Showing first requests
 * focus for the field, and the two select variants then place the cursor at the end or select all
 * of the text.
 */
package cn.talneno.core.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * 描述: 软键盘的显示与隐藏
 */
object KeyboardUtils {

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        (editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun showKeyboardAndSelectEnd(editText: EditText) {
        showKeyboard(editText)
        editText.setSelection(editText.text.length)
    }

    fun showKeyboardAndSelectAll(editText: EditText) {
        showKeyboard(editText)
        editText.selectAll()
    }
}
