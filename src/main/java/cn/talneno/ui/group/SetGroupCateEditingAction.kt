/*
 * Action that posts its fixed constructor value to groupCateEditing each time it is invoked.
 */
package cn.talneno.ui.group

import cn.talneno.AppShare

class SetGroupCateEditingAction(private val value: Boolean) : () -> Unit {

    override fun invoke() {
        AppShare.groupCateEditing.postValue(value)
    }
}
