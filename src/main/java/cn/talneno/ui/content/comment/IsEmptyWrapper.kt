/*
 * Predicate that is true only for EmptyWrapper placeholder items.
 */
package cn.talneno.ui.content.comment

import cn.talneno.core.wrapper.EmptyWrapper

internal object IsEmptyWrapper : (Any) -> Boolean {
    override fun invoke(it: Any): Boolean = it is EmptyWrapper
}
