package cn.talneno.ui.group

import cn.talneno.AppShare

class GroupTopicsActivitySetupClosure9x1(private val value: Boolean) : () -> Unit {

    override fun invoke() {
        AppShare.groupCateEditing.postValue(value)
    }
}
