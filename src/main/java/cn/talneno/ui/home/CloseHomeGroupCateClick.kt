/*
 * Click handler that ends editing and hides the home group category panel; the clicked view is
 * ignored.
 */
package cn.talneno.ui.home

import android.view.View

import cn.talneno.AppShare

internal object CloseHomeGroupCateClick : (View?) -> Unit {
    override fun invoke(view: View?) {
        AppShare.homeGroupCateEditing.postValue(false)
        AppShare.homeGroupCateShowing.postValue(false)
    }
}
