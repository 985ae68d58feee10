/*
 * Topic data. localDescription replaces a null or blank description with placeholder text, and
 * localGroup returns group unchanged. The mutable counts and follow flag are constructor
 * properties, so they take part in equals.
 */
package cn.talneno.model

import cn.talneno.core.model.User

data class Topic(
        val id: String = "",
        val name: String? = null,
        var contentCount: Int = 0,
        var followerCount: Int = 0,
        var isFollowed: Boolean = false,
        val hotContent: Content? = null,
        val hotContents: List<Content>? = null,
        val backgroundImage: Image? = null,
        val cover: Image? = null,
        val group: Group? = null,
        val user: User? = null,
        val shareUrl: String? = null,
        val description: String? = null
) {
    val localDescription: String
        get() = if (description.isNullOrBlank()) "暂无简介" else description

    /** 话题所在的圈子 */
    val localGroup: Group?
        get() = group
}
