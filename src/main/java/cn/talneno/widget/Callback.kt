package cn.talneno.widget

/**
 * ExpandTextView 的状态与点击回调
 */
interface Callback {
    // 文字未超过最大行数，无需展开收起
    fun onLoss()

    // 已显示为展开状态
    fun onExpand()

    // 已显示为收起状态
    fun onCollapse()

    // 点击了展开文字
    fun onExpandClick()

    // 点击了收起文字
    fun onCollapseClick()
}
