package cn.talneno.ui.home

/**
 * Adapter that runs a no-argument callback for any Boolean result, null included.
 */
internal class RunCallbackConsumer(private val callback: () -> Unit) : (Boolean?) -> Unit {
    override fun invoke(result: Boolean?) {
        callback()
    }
}
