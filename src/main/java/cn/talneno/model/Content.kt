/*
 * Models a post with author, media and counts, plus an optional forwarded root post. It also keeps
 * local state declared in the body, which data-class equals, hashCode and copy ignore. The
 * notification cover falls back from video cover, to the first image's thumbnail, to the root
 * post's cover. getLocalContentEditing builds a ContentEditing draft and marks this instance as
 * forwarded.
 */
package cn.talneno.model

import cn.talneno.core.model.User
import cn.talneno.image.entity.LocalMedia

data class Content (
        val id: String,
        val user: User?,
        val group: Group?,
        val topic: Topic?,
        val text: String?,
        val images: List<Image>?,
        var likeCount: Int,
        var commentCount: Int,
        val forwardCount: Int,
        val viewCount: Int,
        val location: Location?,
        val featured: Boolean,
        var isLiked: Boolean,
        val createdAt: String?,
        val rootContent: Content?,
        val video: Video?,

        val shareUrl: String?
) {
    var liked: Boolean
        /**
         * JvmName avoids a JVM clash, since isLiked already generates a setter named setLiked.
         */
        @JvmName("getLikedAlias") get() = isLiked
        @JvmName("setLikedAlias") set(value) { isLiked = value }

    var localExpanded = false

    var localIsForward = false

    val localNotificationCover: String? get() {
        return video?.coverUrl
                ?: images?.firstOrNull()?.thumbS
                ?: rootContent?.localNotificationCover
    }

    fun getLocalContentEditing(): ContentEditing {
        val editing = ContentEditing()
        editing.id = id
        editing.group = group
        editing.topic = topic
        editing.text = text
        val imageLocalMedia = ArrayList<LocalMedia>()
        // Null images yield an empty list.
        imageLocalMedia.addAll(images?.map { it.getLocalMedia() } ?: ArrayList())
        editing.images = imageLocalMedia
        editing.location = location
        val forwarded = rootContent?.copy()
        // This flag is set on this post, not on the copied root.
        localIsForward = true
        editing.content = forwarded
        editing.asComment = true
        editing.video = video?.localMedia
        return editing
    }
}
