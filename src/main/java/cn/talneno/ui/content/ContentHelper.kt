/*
 * Converts comment text between typed "@name" mentions and a stored "@name[id]" form, renders one
 * Content item into a card layout, publishes the draft post and caches image aspect ratios.
 * getOriginCommentContent writes the "@name[id]" form that PatternUser and getCommentContent read
 * back into clickable "@name" spans. inflateContentDetail shows or hides the topic, text,
 * single-image, multi-image and video sections from the Content's fields, and hands the text to
 * inflateExpandContent. publishContent reads the draft from AppShare.editingContent and runs image
 * upload, topic creation, video upload and posting in sequence. fetchImagesRatio fills the shared
 * AppShare.imageRatioCache.
 */
package cn.talneno.ui.content

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.isNull
import cn.talneno.core.extensions.isVisible
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.model.User
import cn.talneno.extension.imageUrl
import cn.talneno.model.Content
import cn.talneno.net.Net
import cn.talneno.widget.ExpandTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.santalu.aspectratioimageview.AspectRatioImageView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import org.jetbrains.anko.onClick
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

/*
    圈子动态辅助类，用于解析评论内容、展示动态详情、发布动态
 */

object ContentHelper {
    // 用户匹配：@用户名[用户ID]
    val PatternUser = "@([^@\\[\\]]*?)\\[(.*?)\\]"

    // 图片匹配：[img:图片地址]
    val PatternImage = "\\[img:(.*?)\\]"

    // 将评论中的 @用户名 转换为带用户 ID 的原始格式：@用户名[用户ID]
    fun getOriginCommentContent(detail: String, users: List<User>): String {
        val builder = StringBuilder()
        // Empty input is returned unchanged, so the builder is never used.
        if (detail.isEmpty()) return detail
        val lastUsers = users.toMutableList()
        val pattern = Pattern.compile("@(([\u2002]|[^\\s:@/])+)")
        var lastEnd = 0
        with(pattern.matcher(detail)) {
            while (find()) {
                val start = start()
                val end = end()
                val name = group(1)
                // Text between mentions is copied through unchanged.
                if (start > lastEnd) {
                    builder.append(detail.substring(lastEnd, start))
                }
                // The first user whose name is exactly equal supplies the id, so with duplicate
                // names the earlier user wins. Example: "hi @Tom ok" with Tom having id 5 gives
                // "hi @Tom[5] ok". An unknown name stays "@name", which PatternUser does not
                // match, so it is not clickable later.
                lastUsers.firstOrNull { user -> user.name == name }?.also { user ->
                    builder.append("@$name[${user.id}]")
                } ?: builder.append("@$name")
                lastEnd = end
            }
        }
        // Copies any text after the last mention.
        if (detail.length > lastEnd) {
            builder.append(detail.substring(lastEnd, detail.length))
        }
        return builder.toString()
    }

    // 将原始评论内容转换为带可点击 @用户名 的文本
    fun getCommentContent(detail: String?): SpannableStringBuilder {
        val resultBuilder = SpannableStringBuilder()
        if (detail.isNullOrEmpty()) return resultBuilder
        // Example: "hi @Tom[5]!" gives "hi @Tom" plus "!", with a span holding id "5" over "@Tom".
        // The id group stops at the first ']', and names cannot contain '@', '[' or ']'.
        val pattern = Pattern.compile(PatternUser)
        var lastEnd = 0
        with(pattern.matcher(detail)) {
            while (find()) {
                val start = start()
                val end = end()
                val userName = group(1)
                val userId = group(2)
                if (start > lastEnd) {
                    resultBuilder.append(detail.substring(lastEnd, start))
                }
                // Span offsets come from the output length, not from the match, because dropping
                // "[id]" shifts every later position.
                val spanStart = resultBuilder.length
                resultBuilder.append("@$userName")
                val spanFinish = resultBuilder.length
                // With the exclusive-exclusive flag, text typed at either edge of the name does
                // not join the clickable span.
                resultBuilder.setSpan(MentionClickSpan(userId), spanStart, spanFinish, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                lastEnd = end
            }
        }
        // When nothing matched, lastEnd is still 0 and the whole input is appended as plain text.
        if (detail.length > lastEnd || lastEnd == 0) {
            resultBuilder.append(detail.substring(lastEnd, detail.length))
        }
        return resultBuilder
    }

    // 填充动态详情视图
    fun inflateContentDetail(container: ViewGroup, origin: Content?, tag: String = System.currentTimeMillis().toString(), position: Int = -22) {
        // A null item hides the whole container. The tag and position are only passed on to
        // BuildVideoPlayerAction, and the default tag is the current time, so it differs on each
        // call.
        if (origin == null) {
            container.gone()
            return
        } else {
            container.visible()
        }

        // 精品标签、动态话题标签
        container.findViewById<TextView>(R.id.featuredTV).visibility = origin.featured.toVisibility()
        container.findViewById<TextView>(R.id.topicTV).text = origin.topic?.name
        // The topic label is hidden when the topic or its id is null or empty, even if a name is
        // present.
        container.findViewById<TextView>(R.id.topicTV).visibility = origin.topic?.id.isNullOrEmpty().toVisibilityReverse()
        container.findViewById<TextView>(R.id.topicTV).onClick(OpenTopicClick(origin))

        // 动态文字内容
        val contentTV = container.findViewById<ExpandTextView>(R.id.contentTV)
        inflateExpandContent(contentTV, origin, ClickContainerCallback(container))

        // 图片数量
        val imageSize = origin.images?.size ?: 0

        // 单图
        container.findViewById<CardView>(R.id.imagesSingleCV).visibility = (imageSize == 1).toVisibility()
        // The single-image card is shown only for exactly one image.
        if (container.findViewById<CardView>(R.id.imagesSingleCV).isVisible) {
            val url = origin.images?.firstOrNull()?.thumbL
            // A load starts only when the card's tag differs from the URL. If both the tag and the
            // URL are null, no load happens.
            if (container.findViewById<CardView>(R.id.imagesSingleCV).tag != url) {
                Glide.with(container)
                        .asBitmap()
                        .load(url)
                        .addListener(SingleImageSizeListener(container, url, container))
                        .into(container.findViewById<ImageView>(R.id.imageSingleSizeIV))
            }
        }

        // 多图
        container.findViewById<FrameLayout>(R.id.imageMultipleFL).visibility = (imageSize > 1).toVisibility()
        if (container.findViewById<FrameLayout>(R.id.imageMultipleFL).isVisible) {
            // 第三张图
            container.findViewById<AspectRatioImageView>(R.id.imageImages2IV).visibility = (imageSize > 2).toVisibility()
            // 绑定图片
            Glide.with(container).load(origin.images!![0].thumbL).transform(CenterCrop(), RoundedCorners(4.asDp())).placeholder(R.drawable.holder_4).into(container.findViewById<AspectRatioImageView>(R.id.imageImages0IV))
            Glide.with(container).load(origin.images[1].thumbL).transform(CenterCrop(), RoundedCorners(4.asDp())).placeholder(R.drawable.holder_4).into(container.findViewById<AspectRatioImageView>(R.id.imageImages1IV))
            // 加载第三张图
            if (container.findViewById<AspectRatioImageView>(R.id.imageImages2IV).isVisible) {
                Glide.with(container).load(origin.images[2].thumbL).transform(CenterCrop(), RoundedCorners(4.asDp())).placeholder(R.drawable.holder_4).into(container.findViewById<AspectRatioImageView>(R.id.imageImages2IV))
            }
            // 图片数量
            container.findViewById<TextView>(R.id.imagesImageCountTV).visibility = (imageSize > 3).toVisibility()
            // Example: with 5 images, three thumbnails and the label "5图" are shown. With exactly
            // 3 images the label stays hidden.
            container.findViewById<TextView>(R.id.imagesImageCountTV).text = "${imageSize}图"
        }

        // 视频
        container.findViewById<CardView>(R.id.videoFL).visibility = origin.video.isNotNull().toVisibility()

        if (container.findViewById<CardView>(R.id.videoFL).isVisible) {
            val videoUrl = origin.video?.videoUrl
            val coverUrl = origin.video?.coverUrl
            // Returns from the whole method when the card's tag already equals the video URL. This
            // is the last section, so nothing else is skipped.
            if (container.findViewById<CardView>(R.id.videoFL).tag == videoUrl) return
            // The player action is wrapped by the card-sizing action, which the cover listener
            // receives. Loading the cover bitmap into sizeIV is what starts this chain.
            BuildVideoPlayerAction(container, videoUrl, origin, tag, position).also { videoTargetProvider ->
                SizeVideoCardAction(container, coverUrl, videoTargetProvider, origin, container).also { coverTargetProvider ->
                    AppShare.imageRatioCache.containsKey(coverUrl)
                    // 加载封面以获取图片比例
                    Glide.with(container.findViewById<ImageView>(R.id.sizeIV)).asBitmap().load(coverUrl).addListener(CoverRatioListener(coverUrl, coverTargetProvider)).into(container.findViewById<ImageView>(R.id.sizeIV))
                }
            }
        }
    }

    // 填充可展开的动态文字内容
    private fun inflateExpandContent(view: ExpandTextView, data: Content, clickCallback: () -> Unit) {
        // Forwarded items stay visible even with empty text, so the "@name：" prefix still shows.
        if (data.text.isNullOrEmpty() && !data.localIsForward) {
            view.gone()
            return
        } else {
            view.visible()
        }

        // 底部间距
        (view.layoutParams as LinearLayout.LayoutParams).apply {
            // No bottom margin when the item has a root content or no notification cover;
            // otherwise it is 7 dp.
            bottomMargin = if (data.rootContent.isNotNull() || data.localNotificationCover.isNull()) 0.asDp() else 7.asDp()
            view.layoutParams = this
        }

        // 点击动态，上次点击时间在点击与展开回调之间共享
        val lastClickTime = AtomicReference<Long?>(0L)
        // The same reference goes to the click handler and the expand callback, so both read and
        // update one last-click time.
        view.onClick(ContentTextClick(lastClickTime, clickCallback))

        // 带转发人名称「@用户名：」
        val spanBuilder = SpannableStringBuilder()
        if (data.localIsForward) {
            // A missing forwarder name gives just "@：". The span covers only this prefix, not the
            // text after it.
            val forwardText = "@${data.user?.name ?: ""}："
            spanBuilder.append(forwardText)
            // 点击转发人名称
            spanBuilder.setSpan(ForwarderNameSpan(data, view), 0, forwardText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        spanBuilder.append(data.text ?: "")

        // 设置内容
        view.tag = data.text
        view.setMaxLineCount(3)
        view.setCollapseText("收起")
        view.setExpandText("全文")
        view.setCollapseTextColor(resColor(R.color.accent))
        view.setExpandTextColor(resColor(R.color.accent))
        view.setCollapseEnable(true)
        view.setUnderlineEnable(false)
        // Inside ContentDetailActivity each side gets 16 dp more, so the start becomes 32 dp and
        // the end 33 dp.
        view.setMarginStartPX(16.asDp() + if (view.context is ContentDetailActivity) 16.asDp() else 0)
        view.setMarginEndPX(17.asDp() + if (view.context is ContentDetailActivity) 16.asDp() else 0)
        // The first expanded or collapsed state comes from data.localExpanded.
        view.setText(spanBuilder, data.localExpanded, ExpandContentCallback(lastClickTime, view, data, clickCallback))
    }

    // 发布动态
    fun publishContent(activity: BaseActivity, callback: () -> Unit) {
        // Does nothing when there is no draft.
        val editing = AppShare.editingContent.value ?: return
        val images = editing.images
        // 是否包含视频
        val hasVideo = editing.video.isNotNull()
        val onPublished = ClearEditingAfterPublish(callback)
        // With a video, the finish callback runs before any upload starts. The draft takes its
        // hide flag from the current publishing item (false if there is none) and is then posted
        // as the publishing item.
        if (hasVideo) {
            onPublished()
            editing.hide = AppShare.publishingContent.value?.hide ?: false
            AppShare.publishingContent.postValue(editing)
        }
        // concatMap uploads images one at a time in list order. toList then gives a single list,
        // which is also empty for no images, so topic creation, video upload and posting still run
        // once each, in that order.
        var observable = Observable.fromIterable(images)
                .concatMap(UploadImageIfNeeded)
                .toList()
                .toObservable()
                .flatMap(CreateTopicIfNeeded(editing))
                .flatMap(UploadVideoIfNeeded(editing, hasVideo))
                .flatMap(PostContent(editing))
        // 无视频时显示加载框并绑定生命周期
        if (!hasVideo) {
            // Only the no-video path shows a loading dialog and ends with the activity's
            // lifecycle. A video publish keeps running after the activity is gone.
            observable = observable.withLoading(activity).bindToLifecycle(activity)
        }
        // On failure a toast is shown and ClearPublishingOnError runs. PublishResultConsumer
        // receives the result along with the video flag, the finish callback and the draft.
        observable
                .toastOnError()
                .doOnError(ClearPublishingOnError)
                .subscribeNext(PublishResultConsumer(hasVideo, onPublished, activity, editing))
    }

    // 获取动态中各图片的宽高比例并写入缓存
    fun fetchImagesRatio(data: Content): Observable<Boolean> {
        // Requests for the images run concurrently. A ratio is stored under the image's file key,
        // not its URL.
        return Observable.fromIterable(data.images.orEmpty())
                .flatMap { image ->
                    val file = image.file
                    Net.getImageInfo(image.thumbL.imageUrl)
                            .map { imageInfo ->
                                val width = imageInfo.imageWidth?.value?.toIntOrNull() ?: 0
                                val height = imageInfo.imageHeight?.value?.toIntOrNull() ?: 0
                                if (width > 0 && height > 0) {
                                    // Example: width 1080 and height 1920 stores 1920 / 1080 ≈
                                    // 1.78.
                                    val ratio = height.toFloat() / width
                                    AppShare.imageRatioCache.put(file, ratio)
                                }
                                Unit
                            }
                }
                .toSortedList()
                .toObservable()
                .onErrorReturn { listOf() }
                .map(RatiosFetchedMapper)
    }
}
