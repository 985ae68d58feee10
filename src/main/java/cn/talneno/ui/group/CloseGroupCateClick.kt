/*
 * Click handler posting false to both groupCateEditing and groupCateShowing; the clicked view is
 * ignored.
 */
package cn.talneno.ui.group

import android.view.View

import cn.talneno.AppShare

object CloseGroupCateClick : (View?) -> Unit {
    override fun invoke(view: View?) {
        AppShare.groupCateEditing.postValue(false)
        AppShare.groupCateShowing.postValue(false)
    }
}
