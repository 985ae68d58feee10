/*
 * Base activity that records whether it is between onResume and onPause. It reacts to annotations
 * on the running subclass: the back key closes the screen, and a press outside the focused text
 * field hides the keyboard.
 */
package cn.talneno.core.ui

import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.EditText

import cn.talneno.core.annotation.AutoHideKeyboard
import cn.talneno.core.annotation.Backable
import cn.talneno.core.utils.KeyboardUtils

/**
 * 描述: 界面基类。@Backable: 返回键直接关闭界面；@AutoHideKeyboard: 点击输入框以外时收起键盘
 */
open class BaseActivity : RxActivity() {

    private var front = false

    fun isFront(): Boolean = front

    override fun onResume() {
        super.onResume()
        front = true
    }

    override fun onPause() {
        super.onPause()
        front = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Checked on the runtime class, so the annotation goes on the concrete activity and only
        // counts if it is retained at runtime. Returning true skips the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && javaClass.isAnnotationPresent(Backable::class.java)) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN && javaClass.isAnnotationPresent(AutoHideKeyboard::class.java)) {
            val focus = currentFocus
            if (focus is EditText) {
                val rect = Rect()
                focus.getGlobalVisibleRect(rect)
                // Only a press outside the field's visible area hides the keyboard. The event is
                // still passed on below, so the tapped view also receives it.
                if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) KeyboardUtils.hideKeyboard(this)
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
