package cn.talneno.extension

// Runs the action only when the callback reports true
internal class ViewExtensionFollowUserSpecialInlinedLetLambda1x1(private val action: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        if (confirmed) {
            action()
        }
    }

}
