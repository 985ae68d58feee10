package cn.talneno.ui.content

import android.view.View

import cn.talneno.R

class SingleTapClick(private val view: View, private val parent: View, private val action: () -> Unit) :
    (View) -> Unit {

    override fun invoke(it: View) {
        // Disabling the view for 200 ms ignores further taps in that window. It also gives a
        // double tap on the parent time to set its tag.
        view.isEnabled = false
        view.postDelayed({
            // a double tap on the parent suppresses the single-click action
            if (parent.getTag(R.id.doubleTap) != true) {
                action()
            }
            // The view is re-enabled whether or not the action ran.
            view.isEnabled = true
        }, 200)
    }
}
