/*
 * Click handler that hides the category panel unless editing is on.
 */
package cn.talneno.ui.home

import android.view.View

import cn.talneno.AppShare

internal object HideHomeGroupCateUnlessEditingClick : (View?) -> Unit {
    override fun invoke(view: View?) {
        // An unset (null) editing flag does not equal false, so the panel stays shown in that case
        // too.
        if (AppShare.homeGroupCateEditing.value == false) {
            AppShare.homeGroupCateShowing.postValue(false)
        }
    }
}
