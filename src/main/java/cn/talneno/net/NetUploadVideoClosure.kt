package cn.talneno.net

internal object NetUploadVideoClosure : (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
