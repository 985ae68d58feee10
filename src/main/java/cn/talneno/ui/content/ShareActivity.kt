/*
 * Share screen that parses a Content from the JSON content extra and builds a poster from it:
 * avatar, name, first image or video cover, text and a QR code for the content's link. Any parse
 * failure leaves content null and the screen finishes at once. Each save or share button gets a
 * click handler holding this activity; saveSnapshot asks for storage permissions and passes the
 * callback on inside SaveSnapshotOnPermission. Every finish slides the screen out toward the
 * bottom.
 */
package cn.talneno.ui.content

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.config.Config
import cn.talneno.core.Core
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.requestPermissionsWithCallback
import cn.talneno.core.extensions.toVisibility
import cn.talneno.model.Content
import cn.talneno.utils.QRCodeUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import kotlinx.android.synthetic.main.activity_share.*

import org.jetbrains.anko.image
import org.jetbrains.anko.onClick

/**
 * 分享动态海报：保存到相册，或分享到微信、朋友圈、QQ、QQ 空间
 */
class ShareActivity : BaseActivity() {

    /**
     * Parsed once, on first access; a missing extra or bad JSON gives null, and a thrown error has
     * its stack trace printed.
     */
    val content: Content? by lazy {
        var content: Content? = null
        try {
            content = Core.gson.fromJson(intent.getStringExtra("content"), Content::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        content
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        // Checked before setup so inflateContent can use content!!; finish alone does not stop
        // onCreate, hence the return.
        if (content == null) {
            finish()
            return
        }
        setup()
        inflateContent()
    }

    private fun setup() {
        cancelTV.onClick { finish() }
        saveTV.onClick(SaveSnapshotClick(this))
        circleTV.onClick(ShareSnapshotToCircleClick(this))
        friendsTV.onClick(ShareSnapshotToFriendsClick(this))
        qqTV.onClick(ShareSnapshotToQqClick(this))
        qqZoneTV.onClick(ShareSnapshotToQzoneClick(this))
    }

    // 海报：头像、昵称、首图或视频封面、文字、动态二维码
    private fun inflateContent() {
        // Non-null here because onCreate returns before calling this when content is null.
        val content = this.content!!
        Glide.with(this)
                .load(content.user?.avatar)
                .transform(CircleCrop())
                .placeholder(R.drawable.holder_round)
                .into(avatarIV)
        nameTV.text = content.user?.name

        // The image and video blocks each follow their own condition, so content with both images
        // and a video shows both.
        imageIV.visibility = (!content.images.isNullOrEmpty()).toVisibility()
        if (!content.images.isNullOrEmpty()) {
            Glide.with(this)
                    .load(content.images.firstOrNull()?.thumbL)
                    .transform(RoundedCorners(4.asDp()))
                    .placeholder(R.drawable.holder_4)
                    .into(imageIV)
        }

        videoFL.visibility = (content.video != null).toVisibility()
        if (content.video != null) {
            Glide.with(this)
                    .load(content.video.coverUrl)
                    .transform(RoundedCorners(4.asDp()))
                    .placeholder(R.drawable.holder_4)
                    .into(videoCoverIV)
        }

        contentTV.visibility = (!content.text.isNullOrEmpty()).toVisibility()
        // Text is set even when empty; the view is only hidden then.
        contentTV.text = content.text

        // The QR code encodes the configured content URL followed directly by the content id,
        // drawn 75 dp square.
        qrcodeIV.image = BitmapDrawable(resources,
                QRCodeUtils.createQRCodeBitmap("${Config.info.contentUrl}${content.id}", 75.asDp(), 75.asDp()))
    }

    // 申请存储权限后生成海报图片，已生成过的直接使用
    fun saveSnapshot(callback: ((path: String) -> Unit)?) {
        // Both read and write storage permissions are requested; the callback may be null and is
        // passed on unchanged.
        requestPermissionsWithCallback(arrayListOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ), callback = SaveSnapshotOnPermission(this, callback))
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so this exit animation replaces the default one, for every way
        // of closing, including cancelTV.
        overridePendingTransition(R.anim.empty, R.anim.out_bottom)
    }
}
