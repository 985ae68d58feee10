/*
 * Shows short toasts built from custom layouts, posting all the work to the UI thread through
 * Core.instance so that callers may be on any thread. The two show overloads put plain text in a
 * centred toast, while showRefreshComplete puts a fixed message in a refresh layout near the top
 * of the screen.
 */
package cn.talneno.core.widget

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import cn.talneno.core.Core
import cn.talneno.core.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.resString
import org.jetbrains.anko.runOnUiThread

object SimpleToast {

    fun show(content: String?) {
        // Null or empty text shows nothing.
        if (content == null || content.isEmpty()) return
        Core.instance.runOnUiThread {
            val toast = Toast.makeText(Core.instance, content, Toast.LENGTH_SHORT)
            val view = LayoutInflater.from(Core.instance).inflate(R.layout.toast, null)
            (view as TextView).text = content
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.view = view
            toast.show()
        }
    }

    fun show(content: Int) {
        Core.instance.runOnUiThread {
            // The resource id is resolved to its string here and again for the custom view.
            val toast = Toast.makeText(Core.instance, resString(content), Toast.LENGTH_SHORT)
            val view = LayoutInflater.from(Core.instance).inflate(R.layout.toast, null)
            (view as TextView).text = resString(content)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.view = view
            toast.show()
        }
    }

    fun showRefreshComplete(newContent: Boolean = false) {
        Core.instance.runOnUiThread {
            val toast = Toast.makeText(Core.instance, "", Toast.LENGTH_SHORT)
            val view = LayoutInflater.from(Core.instance).inflate(R.layout.toast_refresh, null)
            view.findViewById<TextView>(R.id.contentTV).text =
                if (newContent) "为您更新了一组内容"
                else "暂无更新"
            // Placed at the top, centred horizontally and moved down by 71.asDp().
            toast.setGravity(Gravity.TOP or Gravity.CENTER, 0, 71.asDp())
            toast.view = view
            toast.show()
        }
    }
}
