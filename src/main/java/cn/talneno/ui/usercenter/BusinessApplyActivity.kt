/*
 * Shows a form for applying to become a merchant: it first fetches any existing application and
 * either reveals the empty form or fills it in read-only. Six text watchers re-run checkEnable so
 * the submit button tracks the form's completeness. The licence image comes from
 * ImagePickerActivity through an ImagePickEvent that is matched on the "business" code. Submitting
 * uploads that image, stores the returned image on licenceImage, and then sends the application
 * with the uploaded file before showing the success layout.
 */
package cn.talneno.ui.usercenter

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ImagePickEvent
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.isNull
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.extensions.asDp
import cn.talneno.core.utils.KeyboardUtils
import cn.talneno.image.ImagePickerActivity
import cn.talneno.image.entity.LocalMedia
import cn.talneno.model.MerchantApplication
import cn.talneno.net.Net

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.io.File

import kotlinx.android.synthetic.main.activity_business_apply.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class BusinessApplyActivity : BaseActivity() {

    /**
     * Stays null until a picker event arrives, and checkEnable only lets the button be enabled
     * once it is set.
     */
    var licenceImage: LocalMedia? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_apply)

        setup()

        // Runs after setup, so a loaded application can overwrite and disable the fields that
        // setup has just wired.
        loadData()
    }

    private fun setup() {

        titleTV.text = "申请成为商家"

        backIV.onClick {
            finish()
        }

        successBackTV.onClick {
            finish()
        }

        nameET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        licenceLL.onClick {
            // The "business" code is what the ImagePickEvent handler below filters on, and a count
            // of 1 limits the pick to a single image.
            startActivity<ImagePickerActivity>("code" to "business", "count" to 1, "ratio" to 0, "video" to false)
        }
        personNameET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        occupationET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        contactET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        shopET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        categoriesET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against 100, so 37 characters display "37/100", and a
                // null Editable shows "0/100".
                categoriesCountTV.text = "${s?.length ?: 0}/100"
                checkEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        commitTV.onClick {
            commit()
        }

        // Sets the starting state, which is disabled because every field starts empty and no image
        // has been picked.
        checkEnable()

        onRXEvent<ImagePickEvent> {
            if (it.code == "business") {
                // Falls back to the previous image when the event carries an empty list, so an
                // empty pick does not clear an earlier choice.
                licenceImage = it.data.firstOrNull() ?: licenceImage
                // The two visibilities are opposites, so exactly one of the placeholder text and
                // the preview is shown.
                licenceTV.visibility = licenceImage.isNull().toVisibility()
                licenceIV.visibility = licenceImage.isNotNull().toVisibility()
                Glide.with(this)
                        .load(licenceImage?.path)
                        .transform(CenterCrop(), RoundedCorners(2.asDp()))
                        .into(licenceIV)
            }
        }

        // Keep categoriesET disabled for a moment so the initial focus stays on nameET
        categoriesET.isEnabled = false
        categoriesET.clearFocus()
        nameET.requestFocus()
        // After 1000 ms, nameET takes focus again and categoriesET is enabled once more.
        nameET.postDelayed(
                {
                    nameET.requestFocus()
                    categoriesET.isEnabled = true
                }, 1000
        )

    }


    private fun checkEnable() {
        // Text made only of whitespace counts as blank, so a field holding "  " keeps the button
        // disabled.
        val enable = (
                nameET.text.isNotBlank() &&
                        licenceImage.isNotNull() &&
                        personNameET.text.isNotBlank() &&
                        occupationET.text.isNotBlank() &&
                        contactET.text.isNotBlank() &&
                        shopET.text.isNotBlank() &&
                        categoriesET.text.isNotBlank()
                )


        commitTV.isEnabled = enable
    }

    private fun loadData() {

        // The lambda given to with calls loadData again, which repeats the whole request.
        Net.getMerchantApplication()
                .with(stateL) {
                    loadData()
                }
                .bindToLifecycle(this)
                .subscribeNext {
                    // A non-null application switches to the read-only view; otherwise only the
                    // editable form is revealed.
                    it.data?.run { showDetailLayout(this) } ?: contentLL.visible()
                }
    }

    private fun commit() {
        KeyboardUtils.hideKeyboard(this)
        // Chains two requests: map saves the uploaded image onto licenceImage, and flatMap then
        // reads its file from there, sending "" if none came back.
        Net.uploadImage(File(licenceImage!!.path))
                .map {
                    licenceImage?.image = it.data
                }
                .flatMap {
                    Net.createMerchantApplication(
                            nameET.text.toString(),
                            licenceImage?.image?.file ?: "",
                            personNameET.text.toString(),
                            occupationET.text.toString(),
                            contactET.text.toString(),
                            shopET.text.toString(),
                            categoriesET.text.toString()
                    )
                }
                .withLoading(this)
                .toastOnError()
                .bindToLifecycle(this)
                .subscribeNext {

                    // This runs only when the create request emits, so a failed upload or create
                    // leaves the form in place after the error toast.
                    showSuccessLayout()
                }
    }

    private fun showSuccessLayout() {

        successLL.visible()
    }

    private fun showDetailLayout(data: MerchantApplication) {

        // Swaps the submit area and character counter for the committed marker, so nothing on this
        // screen can resubmit.
        committedTV.visible()
        commitDivider.gone()
        commitFL.gone()
        categoriesCountTV.gone()

        // Each input is disabled before it is filled, which makes the loaded copy view-only.
        nameET.isEnabled = false
        licenceLL.isEnabled = false
        personNameET.isEnabled = false
        occupationET.isEnabled = false
        contactET.isEnabled = false
        shopET.isEnabled = false
        categoriesET.isEnabled = false

        // These setText calls still fire the watchers and checkEnable, but the submit area is
        // already hidden.
        nameET.setText(data.merchantName)
        licenceTV.gone()
        licenceIV.visible()
        // The preview uses the server's thumbL thumbnail rather than a local path, so licenceImage
        // stays null here.
        Glide.with(this)
                .load(data.businessLicenseImage?.thumbL)
                .transform(CenterCrop(), RoundedCorners(2.asDp()))
                .into(licenceIV)
        personNameET.setText(data.applicantName)
        occupationET.setText(data.applicantPosition)
        contactET.setText(data.contactPhone)
        shopET.setText(data.merchantLink)
        categoriesET.setText(data.businessScope)

        // Reveals the form only after it has been filled, so the empty fields never show.
        contentLL.visible()
    }
}
