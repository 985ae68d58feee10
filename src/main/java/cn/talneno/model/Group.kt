package cn.talneno.model

data class Group(
        val id: String,
        val name: String?,
        var isJoined: Boolean = false,
        val topics: List<Topic>? = null,
        val contentCount: Int = 0,
        val topicCount: Int = 0,
        val keywords: List<String>? = null,
        val iconImage: Image? = null,
        val backgroudImage: Image? = null,
        val backgroudColor: String? = null,
        val description: String? = null,
        val shareUrl: String? = null
) {
    var localSelected: Boolean = false

    val keywordsString: String
        get() = keywords?.joinToString("、") ?: ""
}
