package cn.talneno.ui.content

object PublishImageActivityPublishClosure : () -> Unit {
    override fun invoke() {}
}
