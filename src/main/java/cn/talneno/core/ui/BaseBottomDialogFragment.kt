/*
 * Pins the dialog window to the bottom at full width and content height. This runs in onStart,
 * after super.onStart has shown the dialog and its window exists.
 */
package cn.talneno.core.ui

import android.view.Gravity
import android.view.ViewGroup

/**
 * 描述: 从底部弹出的对话框基类
 */
abstract class BaseBottomDialogFragment : BaseDialogFragment() {

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
