package cn.talneno.ui.im

import cn.talneno.image.entity.LocalMedia

/**
 * Removes the image from the list once the delete dialog is confirmed.
 */
internal class DeleteImageOnConfirm(private val activity: FeedbackActivity, private val media: LocalMedia) : (Boolean) -> Unit {
    override operator fun invoke(confirm: Boolean) {
        if (confirm) {
            // Matching is by path, so every entry with that path is removed before the list is
            // redrawn.
            activity.images.removeAll { it.path == media.path }
            activity.inflateImage()
        }
    }
}
