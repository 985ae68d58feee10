package cn.talneno.core.extensions

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object RxExtensionsSubscribeNextClosure : FunctionReference(1), (Throwable) -> Unit {

    override fun invoke(p: Throwable) {
        p.printStackTrace()
    }

    override fun getName(): String = "printStackTrace"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Throwable::class.java)

    override fun getSignature(): String = "printStackTrace()V"

}
