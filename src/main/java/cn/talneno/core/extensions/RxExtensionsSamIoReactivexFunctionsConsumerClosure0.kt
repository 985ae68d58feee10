package cn.talneno.core.extensions

import io.reactivex.functions.Consumer

internal class RxExtensionsSamIoReactivexFunctionsConsumerClosure0(
        private val function: (Any?) -> Unit
) : Consumer<Any> {

    override fun accept(t: Any) {
        function(t)
    }

}
