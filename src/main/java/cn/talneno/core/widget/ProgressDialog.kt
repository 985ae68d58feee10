/*
 * Shows a dialog with a spinner, a text line and a horizontal bar whose text and progress callers
 * can change from any thread. Both update methods post their work through Core.instance to the UI
 * thread and look views up by id each time. So the fragment's view must exist when that posted
 * work runs, or requireView throws.
 */
package cn.talneno.core.widget

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import cn.talneno.core.Core
import cn.talneno.core.R
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.visible
import cn.talneno.core.ui.BaseDialogFragment
import com.jakewharton.rxbinding2.widget.RxProgressBar
import org.jetbrains.anko.runOnUiThread

class ProgressDialog : BaseDialogFragment() {

    override val layoutRes: Int
        get() = R.layout.dialog_progress

    override fun onStart() {
        super.onStart()
        // Called after super.onStart() so the dialog already exists; a touch outside it then no
        // longer closes the dialog.
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        RxProgressBar.indeterminate(requireView().findViewById(R.id.progressBar)).accept(true)
    }

    fun updateContent(content: String) {
        Core.instance.runOnUiThread {
            requireView().findViewById<TextView>(R.id.contentTV).text = content
        }
    }

    fun updateProgress(progress: Int, max: Int) {
        Core.instance.runOnUiThread {
            // A max of 0 means there is no known total, so the spinner is shown in place of the
            // bar.
            if (max == 0) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visible()
                requireView().findViewById<ProgressBar>(R.id.progressBarH).gone()
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).gone()
                requireView().findViewById<ProgressBar>(R.id.progressBarH).visible()
                requireView().findViewById<ProgressBar>(R.id.progressBarH).apply {
                    // Determinate mode is forced so that max and progress take effect; for
                    // example, progress 30 with max 120 fills a quarter of the bar.
                    isIndeterminate = false
                    this.max = max
                    this.progress = progress
                }
            }
        }
    }
}
