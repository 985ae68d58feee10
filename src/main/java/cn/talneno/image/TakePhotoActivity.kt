/*
 * Declares a screen launched through a companion start helper, holding mutable camera-facing and
 * flash-state fields.
 */
package cn.talneno.image

import android.content.Context
import android.content.Intent

import cn.talneno.BaseActivity

class TakePhotoActivity : BaseActivity() {

    companion object {
        /**
         * Sends an explicit intent with no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, TakePhotoActivity::class.java))
        }
    }

    var frontCameraMode = false
    var currFlashState = 2
}
