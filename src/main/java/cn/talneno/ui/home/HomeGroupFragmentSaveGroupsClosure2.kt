package cn.talneno.ui.home

internal class HomeGroupFragmentSaveGroupsClosure2(private val callback: () -> Unit) : (Boolean?) -> Unit {
    override fun invoke(result: Boolean?) {
        callback()
    }
}
