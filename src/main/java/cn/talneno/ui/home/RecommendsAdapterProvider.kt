package cn.talneno.ui.home

/**
 * 推荐圈子列表的提供者，列表项据此读取和修改 fragment 的选中状态
 */
interface RecommendsAdapterProvider {
    /**
     * Fragment whose selected set and recommendsAdapter the item injectors read and update.
     */
    val fragment: HomeGroupFragment
}
