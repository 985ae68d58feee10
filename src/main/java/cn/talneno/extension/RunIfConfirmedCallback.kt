package cn.talneno.extension

// Runs the action only when the callback reports true
internal class RunIfConfirmedCallback(private val action: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        if (confirmed) {
            action()
        }
    }

}
