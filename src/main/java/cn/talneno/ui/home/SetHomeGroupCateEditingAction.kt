/*
 * Posts a fixed editing flag, chosen at construction, to the shared LiveData.
 */
package cn.talneno.ui.home

import cn.talneno.AppShare

internal class SetHomeGroupCateEditingAction(private val value: Boolean) : () -> Unit {
    override fun invoke() {
        AppShare.homeGroupCateEditing.postValue(value)
    }
}
