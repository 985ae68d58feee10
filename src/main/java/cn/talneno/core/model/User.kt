/*
 * Holds one user's profile, counts and follow state, plus locally kept token and visit values.
 * Fields that can change after loading, such as name, followerCount and isFollowed, are var, while
 * the rest stay fixed.
 */
package cn.talneno.core.model

data class User(
    val id: String,
    var name: String?,
    var avatar: String?,
    val mobile: String?,
    var intro: String?,
    var birthday: String?,
    var gender: String?,
    val genderText: String?,
    val followingCount: Int,
    var followerCount: Int,
    val contentCount: Int,
    val createdAt: String?,
    var isFollowed: Boolean,
    val viewCount: Int,
    val groups: List<Map<String, Any?>>?,
    var isBindWechat: Boolean,
    val hotContents: Any?,
    val shareUrl: String?,
    val verificationType: String?,
    val verificationTitle: String?,
    var localToken: String?,
    var localVisitAt: String?
) {
    /**
     * Reads and writes isFollowed directly, so both stay in sync. The JvmName annotations keep its
     * JVM setter from clashing with the setFollowed that isFollowed already generates.
     */
    var followed: Boolean
        @JvmName("getFollowedAlias") get() = isFollowed
        @JvmName("setFollowedAlias") set(value) { isFollowed = value }

    /**
     * Only "male" and "female" map to a Chinese label; any other value, including null, gives
     * null.
     */
    fun getLocalGenderCN(): String? = when (this.gender) {
        "male" -> "男"
        "female" -> "女"
        else -> null
    }

    companion object {
        const val VTypeMedia = "media"
        const val VTypeOrg = "organization"
        const val VTypeTalent = "talent"
    }
}
