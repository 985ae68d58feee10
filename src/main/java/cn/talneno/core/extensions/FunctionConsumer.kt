/*
 * Adapts a Kotlin lambda to an RxJava Consumer by handing each accepted item to it unchanged.
 */
package cn.talneno.core.extensions

import io.reactivex.functions.Consumer

internal class FunctionConsumer(
        private val function: (Any?) -> Unit
) : Consumer<Any> {

    override fun accept(t: Any) {
        function(t)
    }

}
