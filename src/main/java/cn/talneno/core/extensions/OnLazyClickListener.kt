/*
 * Click listener that forwards a click to onLazyClick only when the view is non-null and
 * clickEnable returns true.
 */
package cn.talneno.core.extensions

import android.view.View

interface OnLazyClickListener: View.OnClickListener {

    override fun onClick(v: View?) {
        if (v?.clickEnable() == true) {
            onLazyClick(v)
        }
    }

    fun onLazyClick(v: View)
}
