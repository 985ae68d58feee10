package cn.talneno.core.extensions

internal object RxExtensionsSubscribeNextClosure : (Throwable) -> Unit {

    override fun invoke(p: Throwable) {
        p.printStackTrace()
    }

}
