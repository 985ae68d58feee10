/*
 * Fragment that shows one picture full-screen, loaded by Glide from a URL kept in its arguments,
 * and lets the user zoom by pinch or double tap and drag while zoomed. Zoom uses view transforms
 * only: scaleX and scaleY are always set together and clamped to 1..MAX_SCALE, and dragging moves
 * the pivot instead of translating the view. A touch listener on the wrapping FrameLayout feeds
 * every event to both gesture detectors and tells the parent not to intercept while the picture is
 * zoomed or several fingers are down.
 */
package cn.talneno.image

import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment

import cn.talneno.image.entity.LocalMedia

import com.bumptech.glide.Glide

/**
 * 图片预览页：全屏显示一张图片，双击或双指缩放，放大后可拖动
 */
class PreviewItemFragment : Fragment() {

    companion object {
        private const val KEY_URL = "url"

        fun newInstance(url: String): PreviewItemFragment {
            val fragment = PreviewItemFragment()
            fragment.arguments = Bundle().apply { putString(KEY_URL, url) }
            return fragment
        }

        // 本地图片用路径，已上传的用原图，视频用封面
        fun newInstance(media: LocalMedia): PreviewItemFragment {
            // Order of choice: a non-empty path first, then for an uploaded image thumbO with file
            // as fallback when thumbO is null, and only with neither path nor image the video
            // cover.
            val url = when {
                media.path.isNotEmpty() -> media.path
                media.image != null -> media.image?.thumbO ?: media.image?.file
                else -> media.video?.coverUrl
            }
            // A null result from every branch becomes an empty URL, so newInstance always gets a
            // string.
            return newInstance(url ?: "")
        }

        /**
         * Upper bound used by setScale; the lower bound is 1, so the picture never shrinks below
         * its fitted size.
         */
        private const val MAX_SCALE = 4f
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; while null, resetView and the load in
     * onViewCreated do nothing.
     */
    private var imageView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = FrameLayout(inflater.context)
        val image = ImageView(inflater.context)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        layout.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        imageView = image
        setupZoom(layout, image)
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The URL is read from the arguments set by newInstance.
        imageView?.let { Glide.with(this).load(arguments?.getString(KEY_URL)).into(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        imageView = null
    }

    // 还原缩放，离开该页时调用
    fun resetView() {
        // Only the scale is reset; the pivot stays where the last drag or double tap left it.
        imageView?.let { setScale(it, 1f) }
    }

    private fun setupZoom(layout: View, image: ImageView) {
        val scaleDetector = ScaleGestureDetector(layout.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // The pivot follows the fingers only when a pinch starts unzoomed, so a pinch on a
                // zoomed picture keeps the pivot from earlier dragging.
                if (image.scaleX <= 1f) setPivot(image, detector.focusX, detector.focusY)
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Scale compounds per event: at 2x with a scaleFactor of 1.1 the new scale is 2.2,
                // then clamped to 1..4.
                setScale(image, image.scaleX * detector.scaleFactor)
                return true
            }
        })
        val gestureDetector = GestureDetector(layout.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Double tap toggles: any zoom returns to 1, otherwise the picture doubles around
                // the tapped point.
                if (image.scaleX > 1f) {
                    setScale(image, 1f)
                } else {
                    setPivot(image, e.x, e.y)
                    setScale(image, 2f)
                }
                return true
            }

            // 放大后拖动：移动缩放中心
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // A pivot shift of d moves the content by d*(scale - 1) the other way, so the
                // distance is divided by that factor: at 3x a 10 px drag moves the pivot 5 px and
                // the content the full 10 px with the finger.
                val factor = image.scaleX - 1f
                // At scale 1 nothing can move, and returning here also avoids dividing by zero.
                if (factor <= 0f) return false
                setPivot(image, image.pivotX + distanceX / factor, image.pivotY + distanceY / factor)
                return true
            }
        })
        layout.setOnTouchListener { v, event ->
            scaleDetector.onTouchEvent(event)
            // Both detectors see every event; the listener returns true so the layout keeps
            // receiving the whole gesture.
            gestureDetector.onTouchEvent(event)
            // 放大或双指操作时不让 ViewPager 翻页
            v.parent?.requestDisallowInterceptTouchEvent(image.scaleX > 1f || event.pointerCount > 1)
            true
        }
    }

    private fun setPivot(image: View, x: Float, y: Float) {
        // With the pivot p kept in 0..width and scale s at least 1, the left edge sits at -p*(s-1)
        // <= 0 and the right edge at or past width, so a zoomed picture always covers the view;
        // before layout the size is 0 and the pivot is clamped to 0.
        image.pivotX = x.coerceIn(0f, image.width.toFloat())
        image.pivotY = y.coerceIn(0f, image.height.toFloat())
    }

    private fun setScale(image: View, scale: Float) {
        // A pinch below 1 is raised back to 1, so zooming out stops at the fitted size.
        val value = scale.coerceIn(1f, MAX_SCALE)
        image.scaleX = value
        image.scaleY = value
    }
}
