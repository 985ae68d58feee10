/*
 * Maps a trigger into the paged search request for one result category. Keyword, page and per-page
 * go into the request body, and the type selects topic, user or content search.
 */
package cn.talneno.net

import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.toRequestBody
import cn.talneno.core.net.result.NetResult
import cn.talneno.net.result.PageResult
import cn.talneno.ui.search.SearchActivity

import io.reactivex.Observable
import io.reactivex.functions.Function

internal class SearchByTypeRequest(private val keyword: String, private val page: Int, private val perPage: Int, private val type: Int) : Function<Boolean, Observable<NetResult<out PageResult<out Any>>>> {
    /**
     * The start flag is ignored, so every emission issues the same request.
     */
    override fun apply(start: Boolean): Observable<NetResult<out PageResult<out Any>>> {
        val requestBody = mapOf(
                "keyword" to keyword,
                "page" to page,
                "per_page" to perPage
        ).toRequestBody()

        // Any type other than topic or user falls back to content search.
        return when (type) {
            SearchActivity.TYPE_TOPIC -> Net.api.searchTopic(requestBody)
            SearchActivity.TYPE_USER -> Net.api.searchUser(requestBody)
            else -> Net.api.searchContent(requestBody)
        }.asNet()
    }
}
