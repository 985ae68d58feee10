/*
 * Click handler that posts false to groupCateShowing only when groupCateEditing holds exactly
 * false, so a null flag leaves it unchanged.
 */
package cn.talneno.ui.group

import android.view.View

import cn.talneno.AppShare

object HideGroupCateUnlessEditingClick : (View?) -> Unit {
    override fun invoke(view: View?) {
        if (AppShare.groupCateEditing.value == false) {
            AppShare.groupCateShowing.postValue(false)
        }
    }
}
