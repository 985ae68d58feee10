/*
 * Publishing step: ignores the incoming boolean and returns the network call that publishes the
 * shared ContentEditing, so it carries whatever earlier steps wrote to it.
 */
package cn.talneno.ui.content

import cn.talneno.core.net.result.NetResult
import cn.talneno.model.Content
import cn.talneno.model.ContentEditing
import cn.talneno.net.Net
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class PostContent(private val content: ContentEditing): Function<Boolean, Observable<NetResult<Content>>>{

    override fun apply(it: Boolean): Observable<NetResult<Content>> {
        return Net.publishContent(content)
    }
}
