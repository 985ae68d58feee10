/*
 * Keeps one inflated banner view that follows a video upload through AppShare.publishingContent.
 * setup must run once: it hides the view, wires the close and text clicks, and registers a forever
 * observer that shows either progress or success text. Each BaseActivity adds this same view to
 * its content on resume and drops it on pause. A view can have only one parent, so attach first
 * detaches it from any previous one.
 */
package cn.talneno

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.talneno.core.Core
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.visible
import cn.talneno.core.widget.SimpleToast
import cn.talneno.ui.content.ContentDetailActivity
import org.jetbrains.anko.find
import org.jetbrains.anko.layoutInflater
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

object PublishFloatView {

    /**
     * Inflated without a parent from Core.instance, so the view belongs to no activity and can
     * move between them.
     */
    val view by lazy { Core.instance.layoutInflater.inflate(R.layout.video_upload, null, false) }

    fun setup() {
        view.gone()
        view.find<ImageView>(R.id.closeIV).apply {
            this.onClick {
                // Below 100 the upload keeps running, so the item is marked hide and reposted, and
                // the observer hides the banner. At 100 or more the value is cleared instead.
                if ((AppShare.publishingContent.value?.progress ?: 0) < 100) {
                    SimpleToast.show("视频上传仍在后台进行")
                    AppShare.publishingContent.value?.let {
                        it.hide = true
                        AppShare.publishingContent.postValue(it)
                    }
                } else {
                    AppShare.publishingContent.postValue(null)
                }
            }
        }
        view.find<TextView>(R.id.contentTV).apply {
            this.onClick {
                AppShare.publishingContent.value?.let {
                    val id = it.id
                    if (it.progress == 100) {
                        if (!id.isNullOrEmpty()) {
                            AppShare.publishingContent.postValue(null)
                            (this@PublishFloatView.view.parent as? View)?.context?.startActivity<ContentDetailActivity>("id" to id, "share" to true)
                        }
                    }
                }
            }
        }
        AppShare.publishingContent.observeForever {
            it?.let {
                // A hidden upload reappears once it finishes. For example, hide=true at 60 stays
                // gone, but at 100 it shows the success text.
                if (!it.hide || it.progress >= 100) {
                    view.visible()
                    view.find<TextView>(R.id.contentTV).apply {
                        this.text = if (it.progress == 100) "视频发布成功！点击查看" else  "视频已上传 ${it.progress}%..."
                    }
                } else {
                    view.gone()
                }
            } ?: also {
                view.gone()
            }
        }
    }

    fun attach(activity: BaseActivity) {
        (view.parent as? ViewGroup)?.removeView(view)
        activity.findViewById<ViewGroup>(android.R.id.content)?.run { this.addView(view) }
    }

    fun detach(activity: BaseActivity) {
        // A finished upload that has an id is cleared on pause, so its success banner does not
        // follow into the next activity.
        AppShare.publishingContent.value?.let {
            val id = it.id
            if (it.progress == 100) {
                if (!id.isNullOrEmpty()) {
                    AppShare.publishingContent.postValue(null)
                }
            }
        }
        activity.findViewById<ViewGroup>(android.R.id.content)?.run { this.removeView(view) }
    }

}
