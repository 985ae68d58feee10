/*
 * Keeps one progress dialog reference: show dismisses the current dialog before it creates and
 * shows a new one on the activity's fragment manager. Both calls print any error and swallow it.
 */
package cn.talneno.core.widget

import androidx.fragment.app.FragmentActivity

object SimpleHUD {

    var dialog: ProgressDialog? = null

    fun show(activity: FragmentActivity) {
        try {
            dismiss()
            dialog = ProgressDialog()
            dialog?.show(activity.supportFragmentManager)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun dismiss() {
        try {
            dialog?.dismissAllowingStateLoss()
            dialog = null
        } catch (t: Throwable) {
            t.printStackTrace()

        }
    }

}
