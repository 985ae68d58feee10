package cn.talneno.core.bus

/**
 * 描述: 会话状态变化
 */

data class SessionChangeEvent(
    val has: Boolean = false
)
