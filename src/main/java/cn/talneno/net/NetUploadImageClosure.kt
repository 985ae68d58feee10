package cn.talneno.net

internal object NetUploadImageClosure : (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
