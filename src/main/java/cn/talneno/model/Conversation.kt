package cn.talneno.model

import cn.talneno.core.model.User

data class Conversation(
        val id: String,
        val user: User?,
        val chatUser: User?,
        var lastMessage: Message?,
        var unreadMessageCount: Int,
        var updatedAt: String?
) {
    fun addMessage(message: Message) {
        this.unreadMessageCount++
        this.lastMessage = message
    }

    val localUnreadString: String
        get() = if (this.unreadMessageCount > 99) "99+" else this.unreadMessageCount.toString()
}
