package cn.talneno.ui.group

class GroupTopicsActivitySaveGroupsClosure2(private val callback: () -> Unit) : (Boolean?) -> Unit {
    override fun invoke(p1: Boolean?) {
        callback()
    }
}
