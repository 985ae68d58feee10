/*
 * Models a comment with its author, counts and nested reply comments.
 */
package cn.talneno.model

import cn.talneno.core.model.User

data class Comment(
        val id: String,
        val user: User?,
        val detail: String?,
        val parentId: String?,
        var likeCount: Int,
        var commentCount: Int,
        val createdAt: String?,

        var comments: ArrayList<Comment>?,
        var isLiked: Boolean
)
