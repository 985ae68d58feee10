/*
 * When a confirmation returns true, removes this media from the shared editing content and
 * re-notifies its observers.
 */
package cn.talneno.ui.content

import cn.talneno.AppShare
import cn.talneno.image.entity.LocalMedia

class DeleteImageOnConfirm(private val media: LocalMedia) : (Boolean) -> Unit {
    override fun invoke(confirm: Boolean) {
        if (confirm) {
            AppShare.editingContent.value?.images?.removeAll {
                // Matches by identity, so equal copies of the media stay in the list.
                it === media
            }
            // Re-post the same value so observers refresh
            AppShare.editingContent.postValue(AppShare.editingContent.value)
        }
    }
}
