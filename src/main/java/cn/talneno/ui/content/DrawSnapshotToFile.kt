/*
 * Rx source that renders the share screen's contentLL view into a bitmap, writes it to path and
 * adds the file to the media store. It runs synchronously on the subscribing thread, then emits
 * path once and completes.
 */
package cn.talneno.ui.content

import android.widget.LinearLayout

import cn.talneno.R
import cn.talneno.core.utils.FileUtils

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * 把海报绘制成图片保存到 path，加入相册后发出该路径
 */
internal class DrawSnapshotToFile(val saveSnapshot: SaveSnapshotOnPermission, val path: String) : ObservableOnSubscribe<String> {

    override fun subscribe(emitter: ObservableEmitter<String>) {
        val activity = saveSnapshot.activity
        FileUtils.saveBitmap(activity, FileUtils.getBitmapFromView(activity.findViewById<LinearLayout>(R.id.contentLL)), path)
        FileUtils.insertImageToMedia(path)
        emitter.onNext(path)
        emitter.onComplete()
    }
}
