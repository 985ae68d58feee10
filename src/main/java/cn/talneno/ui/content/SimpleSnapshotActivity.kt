/*
 * Builds a poster for a content item that arrives as JSON in the launching intent, and saves the
 * poster as an image. onCreate shows the loading state; once the content parses, setup wires the
 * share and save buttons, and inflateContent fills in the avatar, name, video cover, first image,
 * text and a QR code. saveSnapshot asks for storage permissions, then draws the contentLL layout
 * into a per-content JPEG, adds it to the media store and passes the file path to a callback.
 * Share opens ShareDialog with that file, and save only shows a toast.
 */
package cn.talneno.ui.content

import android.Manifest
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.config.Config
import cn.talneno.core.Core
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.isVisible
import cn.talneno.core.extensions.requestPermissionsWithCallback
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.store.getSession
import cn.talneno.core.utils.FileUtils
import cn.talneno.core.widget.SimpleHUD
import cn.talneno.core.widget.SimpleToast
import cn.talneno.model.Content
import cn.talneno.ui.dialog.ShareDialog
import cn.talneno.utils.QRCodeUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.gturedi.views.StatefulLayout

import io.reactivex.Observable

import java.io.File

import org.jetbrains.anko.image
import org.jetbrains.anko.onClick

class SimpleSnapshotActivity : BaseActivity() {
    /**
     * Parsed on first access from the "content" extra; any parse failure is caught and leaves the
     * value null. Every later `content!!` relies on onCreate having checked this.
     */
    val content: Content? by lazy {
        var content: Content? = null
        val json = intent.getStringExtra("content")
        try {
            content = Core.gson.fromJson(json, Content::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        content
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snapshot)

        findViewById<TextView>(R.id.titleTV).text = "生成海报"
        findViewById<ImageView>(R.id.backIV)!!.onClick {
            finish()
        }

        findViewById<StatefulLayout>(R.id.stateL).showLoading()

        // The buttons and views are filled only when the content parsed; otherwise the loading
        // state stays on screen.
        if (content != null) {
            setup()
            inflateContent()
        }
    }

    private fun setup() {
        findViewById<TextView>(R.id.shareTV)!!.onClick {
            // Both buttons go through saveSnapshot, so a file that already exists is reused rather
            // than drawn again.
            saveSnapshot { savePath ->
                val dialog = ShareDialog()
                dialog.show(supportFragmentManager, File(savePath))
            }
        }
        findViewById<TextView>(R.id.saveTV)!!.onClick {
            saveSnapshot { SimpleToast.show("海报已保存到相册") }
        }
    }

    private fun inflateContent() {
        findViewById<StatefulLayout>(R.id.stateL).showContent()

        // Non-null here because onCreate calls this only after its null check.
        val content = this.content!!

        Glide.with(this)
                .load(content.user?.avatar)
                .transform(CircleCrop())
                .placeholder(R.drawable.holder_round)
                .into(findViewById<ImageView>(R.id.avatarIV)!!)

        findViewById<TextView>(R.id.nameTV)!!.text = content.user?.name

        inflateVideo()

        // Shown only when at least one image exists, and only the first image's thumbL is loaded.
        findViewById<ImageView>(R.id.imageIV)!!.visibility = content.images.isNullOrEmpty().toVisibilityReverse()
        if (findViewById<ImageView>(R.id.imageIV)!!.isVisible()) {
            Glide.with(this)
                    .load(content.images?.firstOrNull()?.thumbL)
                    .transform(RoundedCorners(4.asDp()))
                    .placeholder(R.drawable.holder_4)
                    .into(findViewById<ImageView>(R.id.imageIV)!!)
        }

        inflateText()

        // The QR code encodes the content URL prefix followed by the content id, drawn at 75dp
        // square to match the view.
        findViewById<ImageView>(R.id.qrcodeIV)!!.image = BitmapDrawable(
                QRCodeUtils.createQRCodeBitmap("${Config.info.contentUrl}${this.content?.id}", 75.asDp(), 75.asDp())
        )
    }

    private fun inflateText() {
        val content = this.content!!
        findViewById<TextView>(R.id.contentTV)!!.text = content.text
    }


    private fun inflateVideo() {
        val content = this.content!!
        // The frame is visible only when the content has a video. The cover request and the resize
        // listener run only in that case.
        findViewById<FrameLayout>(R.id.videoFL)!!.visibility = content.video.isNotNull().toVisibility()
        if (findViewById<FrameLayout>(R.id.videoFL)!!.isVisible()) {
            Glide.with(findViewById<ImageView>(R.id.videoCoverIV))
                    .asBitmap()
                    .load(content.video?.coverUrl)
                    .transform(RoundedCorners(4.asDp()))

                    .addListener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            // Returning false lets Glide go on with its own failure handling, so
                            // no placeholder or resize is applied here.
                            return false
                        }

                        // Size the video frame to two thirds of the content width, keeping the cover's aspect ratio
                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // A missing bitmap falls back to 1×1, which gives a square frame and
                            // avoids dividing by zero.
                            val ivHeight = resource?.height ?: 1
                            val ivWidth = resource?.width ?: 1

                            // Example: a contentLL width of 900px gives 600px, and a 1280×720
                            // cover then gives a height of 720 / 1280 × 600 = 337px after
                            // truncation. If contentLL has not been laid out yet, its width is 0
                            // and the frame collapses.
                            val contentWidth = (findViewById<LinearLayout>(R.id.contentLL).width.toFloat() / 3 * 2).toInt()
                            val params = findViewById<FrameLayout>(R.id.videoFL).layoutParams

                            params.width = contentWidth
                            params.height = (ivHeight.toFloat() / ivWidth * contentWidth).toInt()

                            findViewById<FrameLayout>(R.id.videoFL).layoutParams = params
                            // Returning false lets Glide still put the bitmap into videoCoverIV
                            // after the resize.
                            return false
                        }

                    })
                    .into(findViewById<ImageView>(R.id.videoCoverIV)!!)
        }
    }

    fun saveSnapshot(callback: ((String) -> Unit)? = null) {
        // The block runs with `it` true only when both storage permissions are granted; otherwise
        // nothing is saved and the callback is never called.
        requestPermissionsWithCallback(arrayListOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            if (it) {
                // Named after the content id, so each content item has exactly one snapshot file
                // in the session's image directory.
                val savePath = "${getSession(this)!!.io.globleImageDir}${File.separator}${content!!.id}_snapshot.jpg"
                // Reuse a snapshot that was already saved for this content
                if (File(savePath).exists()) {
                    callback?.invoke(savePath)
                    return@requestPermissionsWithCallback
                }

                SimpleHUD.show(this)
                // The view is captured when the observable runs, so the poster reflects whatever
                // has loaded into contentLL at that moment.
                Observable.create<String> { emitter ->
                    FileUtils.saveBitmap(this, FileUtils.getBitmapFromView(findViewById<LinearLayout>(R.id.contentLL)), savePath)
                    // Registers the saved file with the media store so it shows up in the gallery.
                    FileUtils.insertImageToMedia(savePath)
                    emitter.onNext(savePath)
                    emitter.onComplete()
                }.asNet()
                        .doAfterTerminate { SimpleHUD.dismiss() }
                        .subscribeNext {
                            callback?.invoke(it)
                        }
            }
        }
    }
}
