/*
 * Paging position and size, with a mute value and optional conversation.
 */
package cn.talneno.net.result

import cn.talneno.model.Conversation

/**
 * @Description: 分页数据元信息
 */
data class PageMeta(
    var total: Int,
    val currentPage: Int,
    val perPage: Int,
    val lastPage: Int,
    val mute: Int,
    val conversation: Conversation?
) {
    /**
     * Page 2 of 5 gives true; 5 of 5 gives false.
     */
    val hasMore: Boolean
        get() = lastPage > currentPage
}
