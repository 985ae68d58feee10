package cn.talneno.core.wrapper

/**
 * Describes an empty-state item: its message text and its top and bottom padding in dp.
 */
data class EmptyWrapper(val content: String = "这里没有内容", val bottomPaddingDP: Int = 0, val topPaddingDP: Int = 0)
