/*
 * Holds a named folder's media list and splits it by isVideo into videos and images.
 */
package cn.talneno.image.entity

data class LocalMediaFolder(
        val name: String,
        val path: String,
        val medias: ArrayList<LocalMedia> = ArrayList()) {
    /**
     * Filtered anew on each read, so changes to medias show up here.
     */
    val videos: List<LocalMedia>
        get() = medias.filter { it.isVideo }
    val images: List<LocalMedia>
        get() = medias.filter { !it.isVideo }
}
