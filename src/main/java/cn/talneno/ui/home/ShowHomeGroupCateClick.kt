/*
 * Click handler that posts true to show the home group category panel.
 */
package cn.talneno.ui.home

import android.view.View

import cn.talneno.AppShare

internal object ShowHomeGroupCateClick : (View?) -> Unit {
    override fun invoke(view: View?) {
        AppShare.homeGroupCateShowing.postValue(true)
    }
}
