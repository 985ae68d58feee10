/*
 * Click handler posting true to groupCateShowing, ignoring the clicked view.
 */
package cn.talneno.ui.group

import android.view.View

import cn.talneno.AppShare

object ShowGroupCateClick : (View?) -> Unit {
    override fun invoke(view: View?) {
        AppShare.groupCateShowing.postValue(true)
    }
}
