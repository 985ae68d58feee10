/*
 * Runs a picker screen for local images or a single video, optionally cropping one image, and
 * reports the result through an RxBus event when it closes. Folders come from LocalMediaLoader:
 * any already-loaded list is shown first, then a fresh load replaces it, and inflateData pushes
 * the current folder into the image grid and all folders into the folder list. The close buttons,
 * the preview's next event and the single-pick shortcuts all call finish(), which posts
 * ImagePickEvent with code and selected. The companion cache carries the selection to the preview
 * screen and back: preview() fills it, onResume restores it, and finish() clears it.
 */
package cn.talneno.image

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ImagePickEvent
import cn.talneno.bus.ImagePreviewNextEvent
import cn.talneno.core.annotation.Backable
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.resDrawable
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.visible
import cn.talneno.core.store.getSession
import cn.talneno.core.widget.SimpleToast
import cn.talneno.core.wrapper.ExtraSpace
import cn.talneno.image.entity.LocalMedia
import cn.talneno.image.entity.LocalMediaFolder
import cn.talneno.image.model.LocalMediaLoader
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.yalantis.ucrop.UCrop
import java.io.File
import kotlinx.android.synthetic.main.activity_image_picker.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

@Backable
class ImagePickerActivity : BaseActivity() {

    companion object {
        /**
         * @description:图片列表页用于临时缓存已经选择的数据
         */
        var cache: ArrayList<LocalMedia>? = null
    }

    val code: String? by bindExtra("code")
    val count: Int by bindExtra("count")
    val ratio: Float by bindExtra("ratio")
    val video: Boolean? by bindExtra("video")
    /**
     * Set by takePhoto and used once in inflateData to select the new photo after the list
     * reloads.
     */
    var cameraPath: String? = null
    /**
     * Index into folders; inflateData resets it to 0 when a reload leaves it out of range.
     */
    var folderIndex = 0
    /**
     * Assigning this also updates the folder list visibility and the title through onModeChange.
     */
    var folderMode: Boolean = false
        set(value) {
            field = value
            onModeChange()
        }
    /**
     * @description:是否在裁剪中，裁剪会调起其他的activity，所以导致在这里重复加载列表
     */
    var toCrop: Boolean = false

    val folders = ArrayList<LocalMediaFolder>()
    val selected = ArrayList<LocalMedia>()
    internal val imagesAdapter: SlimAdapter by lazy(ImagesAdapterInit(this))
    private val foldersAdapter: SlimAdapter by lazy(FoldersAdapterInit(this))

    /**
     * A missing video extra counts as false.
     */
    val includeVideo: Boolean
        get() = video == true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_picker)

        setup()
        loadData()
    }

    private fun setup() {
        backIV.onClick {
            selected.clear()
            finish()
        }

        rightTV.text = "取消"
        rightTV.visible()
        // In folder mode this only closes the folder list; otherwise it clears the selection, so
        // the posted event carries an empty list.
        rightTV.onClick {
            if (folderMode) {
                folderMode = false
            } else {
                selected.clear()
                finish()
            }
        }
        titleTV.onClick {
            if (folderMode) {
                return@onClick
            }
            folderMode = true
        }
        titleTV.setCompoundDrawablesWithIntrinsicBounds(null, null, resDrawable(R.drawable._image_picker_arrow), null)
        titleTV.compoundDrawablePadding = asDp(1)

        // The preview and continue bar is shown only when more than one item may be picked.
        bottomLL.visibility = (count > 1).toVisibility()
        previewTV.onClick { preview() }
        continueTV.onClick {
            finish()
        }

        // When the preview screen moves on, its cached list becomes the final selection.
        onRXEvent(ImagePreviewNextEvent::class.java) {
            selected.clear()
            selected.addAll(cache ?: emptyList())
            finish()
        }
    }

    /**
     * Because onResume also runs after onCreate, the first launch calls this twice: once here with
     * the cache and once from onResume without it.
     */
    private fun loadData(withCache: Boolean = true) {
        if (withCache && !LocalMediaLoader.instance.folders.isEmpty()) {
            folders.clear()
            folders.addAll(LocalMediaLoader.instance.folders)
            inflateData()
        }
        LocalMediaLoader.instance.loadMedia()
                .bindToLifecycle(this)
                .subscribeNext {
                    folders.clear()
                    folders.addAll(LocalMediaLoader.instance.folders)
                    inflateData()
                }
    }

    private fun inflateData() {
        if (folderIndex >= folders.size) {
            folderIndex = 0
        }
        /**
         * @description:清除一下不属于presel范围的数据
         */
        selected.removeAll {
            folders[0].medias.find { p -> p.path == it.path } == null
        }

        // With video allowed the grid shows all medias, otherwise only images.
        imagesAdapter.updateData(if (includeVideo) folders[folderIndex].medias else folders[folderIndex].images)
        // The ExtraSpace entry sits at position 0, so folder i appears at adapter position i + 1.
        foldersAdapter.updateData(arrayListOf<Any>(ExtraSpace()).also { it.addAll(folders) })
        onModeChange()
        onSelectedChanged()

        // cameraPath is cleared before the search so later reloads do not select the photo again;
        // a match goes through onSelect as if tapped, which with count 1 may finish or start
        // cropping.
        cameraPath.takeIf { !it.isNullOrBlank() }?.also {
            cameraPath = null
            folders[0].medias.find { media -> media.path == it }?.also { onSelect(it) }
        }
    }

    private fun onModeChange() {
        folderRV.visibility = folderMode.toVisibility()
        if (folders.isNotEmpty()) {
            titleTV.text = if (folderMode) "相册" else folders[folderIndex].name
        }
    }

    /**
     * The event is posted before super.finish; clearing cache keeps a later picker from restoring
     * this selection.
     */
    override fun finish() {
        cache = null
        RxBus.defaultBus.post(ImagePickEvent(code, selected))
        super.finish()
    }

    private fun onSelectedChanged() {
        previewTV.isEnabled = selected.isNotEmpty()
        continueTV.isEnabled = selected.isNotEmpty()
        continueCountTV.visibility = selected.isNotEmpty().toVisibility()
        continueCountTV.text = selected.size.toString()
    }

    internal fun onSelect(data: LocalMedia) {
        // Items are matched by path, so a tap on an already selected path deselects it.
        val i = selected.indexOfFirst { it.path == data.path }
        if (i == -1) {
            // A video is accepted only when nothing is selected, and picking it closes the picker
            // at once.
            if (data.isVideo) {
                if (selected.isEmpty()) {
                    selected.add(data)
                    finish()
                } else {
                    SimpleToast.show("不可同时选择视频与照片")
                }
                return
            }

            // In single-pick mode a ratio of 0 returns the image as is; any other ratio sends it
            // to cropping first.
            if (count == 1) {
                if (ratio == 0F) {
                    data.isChecked = true
                    selected.add(data)
                    finish()
                } else {
                    crop(data)
                }
                return
            }

            // When the selection already holds count items, further picks are refused.
            selected.size.takeIf { it == count }?.also {
                SimpleToast.show("最多选择9张")
                return
            }

            data.isChecked = true
            selected.add(data)
            imagesAdapter.notifyDataSetChanged()
            onSelectedChanged()

        } else {
            selected.remove(data)
            data.isChecked = false
            imagesAdapter.notifyDataSetChanged()
            onSelectedChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips exactly one resume after cropping; onActivityResult resets toCrop on cancel, so a
        // cancelled crop still reloads.
        if (toCrop) {
            toCrop = false
            return
        }
        cache?.also {
            selected.clear()
            selected.addAll(it)
        }
        loadData(false)
    }

    /**
     * Writes the crop to the session cache directory as a timestamp plus the source extension,
     * e.g. a.png becomes 1234.png there.
     */
    private fun crop(media: LocalMedia) {
        toCrop = true

        val dest = "${getSession(this)!!.io.globleCacheDir}" +
                File.separator +
                "${System.currentTimeMillis()}." + File(media.path).extension

        val file = File(dest)
        if (file.exists()) {
            file.createNewFile()
        }
        val uCrop = UCrop.of(Uri.fromFile(File(media.path)), Uri.fromFile(file))

        // Ratio is the height part: ratio 0.5 gives a 1 : 0.5 frame, and ratio 1 is square, which
        // also turns on the circular dim layer.
        uCrop.withAspectRatio(1f, ratio)

        val options = UCrop.Options()
        options.setToolbarColor(resources.getColor(R.color.colorPrimary))
        options.setStatusBarColor(resources.getColor(R.color.colorPrimaryDark))
        options.setLogoColor(resources.getColor(R.color.black))
        options.setToolbarWidgetColor(resources.getColor(R.color.white))

        options.setHideBottomControls(true)
        if (ratio == 1f) {
            options.setCircleDimmedLayer(true)
        } else {
            options.setCircleDimmedLayer(false)
        }

        uCrop.withOptions(options).start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, such as the camera's 900, are not handled here; onResume's reload
        // then finds cameraPath.
        if (resultCode != Activity.RESULT_OK || data == null) {
            toCrop = false
            return
        }
        when (requestCode) {
            UCrop.REQUEST_CROP -> {
                // A missing crop output yields an empty path.
                val url = UCrop.getOutput(data)?.path ?: ""
                selected.add(LocalMedia(url, System.currentTimeMillis()))
                finish()
            }
        }
    }

    private fun preview() {
        // Copies the selection so the preview screen can change it without touching selected.
        cache = ArrayList(selected)
        startActivity<ImagePreviewActivity>()
    }

    internal fun takePhoto() {
        // The path is stored before the camera starts so inflateData can select the photo once the
        // list reloads.
        cameraPath = getSession(this)!!.io.globleImageDir
        cameraPath += File.separator + "${System.currentTimeMillis()}.jpg"
        // FileProvider authority cn.talneno; the grant flags let the camera app write to this Uri.
        val imageUri = FileProvider.getUriForFile(this, "cn.talneno", File(cameraPath!!))

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        startActivityForResult(intent, 900)
    }
}
