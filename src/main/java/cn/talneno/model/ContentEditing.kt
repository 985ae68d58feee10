package cn.talneno.model

import cn.talneno.core.extensions.toRequestBody
import cn.talneno.image.entity.LocalMedia
import okhttp3.RequestBody

data class ContentEditing(
        var images: ArrayList<LocalMedia> = arrayListOf(),
        var video: LocalMedia? = null,
        var text: String? = null,
        var group: Group? = null,
        var topic: Topic? = null,
        var location: Location? = null,
        var id: String? = null,
        var asComment: Boolean? = null,
        var content: Content? = null,
        var progress: Int = 0,
        var hide: Boolean = false
) {
    val requestBody: RequestBody
        get() {
            val images = if (this.images.isEmpty()) null else this.images.map { it.image?.file }
            val map = mapOf(
                    "id" to id,
                    "group_id" to group?.id,
                    "topic_id" to topic?.id,
                    "images" to images,
                    "video" to video?.video?.file,
                    "location" to location,
                    "text" to text,
                    "content_id" to content?.id,
                    "as_comment" to asComment
            )
            return map.toRequestBody()
        }
}
