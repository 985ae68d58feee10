/*
 * Flips one option in the activity's shared option set, marks the item view to match, then
 * recomputes whether commit is allowed.
 */
package cn.talneno.ui.im

import android.view.View
import android.widget.EditText
import cn.talneno.R

/**
 * Toggles a feedback option and refreshes the commit button state.
 */
internal class ToggleOptionClick(private val option: String, private val item: View, private val activity: FeedbackActivity) : (View) -> Unit {
    override operator fun invoke(view: View) {
        if (activity.options.contains(option)) {
            activity.options.remove(option)
        } else {
            activity.options.add(option)
        }
        item.isSelected = activity.options.contains(option)
        // Commit needs both non-empty content text and at least one option, so removing the last
        // option disables it even when text exists.
        activity.isCommitEnable = !activity.findViewById<EditText>(R.id.contentET).text.isNullOrEmpty() && activity.options.isNotEmpty()
    }
}
