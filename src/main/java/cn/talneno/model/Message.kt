/*
 * Models one chat message and derives, from its type and sender, a MessageWrapper subclass for
 * display and a short preview text.
 */
package cn.talneno.model

import cn.talneno.core.extensions.isMe
import cn.talneno.core.model.User
import cn.talneno.image.entity.LocalMedia

data class Message(
    val id: String,
    val fromUser: User?,
    val toUser: User?,
    val message: String?,
    val readAt: String?,
    val createdAt: String?,
    val type: String?,
    val images: List<Image>?
) {
    var localMedia: LocalMedia? = null

    val isMe get() = fromUser?.id.isMe

    /**
     * A null or unknown type gives MessageNotSupported; otherwise isMe picks the send or receive
     * variant.
     */
    val wrapper: MessageWrapper get() {
        return when(type) {
            "text" -> if (isMe) MessageTextSend(this) else MessageTextReceive(this)
            "image" -> if (isMe) MessageImageSend(this) else MessageImageReceive(this)
            else -> MessageNotSupported(this)
        }
    }

    /**
     * Image messages show a fixed label; a text message with a null body, and any other type, give
     * an empty string.
     */
    val localDesc: String get() {
        return when(type) {
            "text" -> message ?: ""
            "image" -> "[图片]"
            else -> ""
        }
    }
}
