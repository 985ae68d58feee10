/*
 * Wraps a page of items and its paging metadata.
 */
package cn.talneno.net.result

import java.util.ArrayList

/**
 * @Description: 分页数据
 */
data class PageResult<T>(var data: ArrayList<T>?, val meta: PageMeta?) {

    /**
     * A null meta means there are no further pages.
     */
    val hasMore: Boolean
        get() = meta != null && meta.hasMore
}
