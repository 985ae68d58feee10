/*
 * Shows four notification toggles (like, at, comment, inform), loads their config from the server
 * on create, and sends a changed copy to the server on each row tap. A tap flips one field on a
 * copy of data and sends it. Only when the update succeeds is data assigned, and its setter
 * redraws every switch.
 */
package cn.talneno.ui.setting

import android.os.Bundle
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.with
import cn.talneno.model.NotificationConfig
import cn.talneno.net.Net
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_notify_setting.*
import org.jetbrains.anko.onClick

class NotifySettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_setting)

        setup()
        loadData()
    }

    private fun setup() {
        titleTV.text = "消息通知设置"
        backIV.onClick { finish() }

        // Direct taps on the switches are ignored, so a switch changes only after the server
        // accepts the update.
        likeS.isClickable = false
        atS.isClickable = false
        commentS.isClickable = false
        informS.isClickable = false

        likeLL.onClick {
            // Does nothing before the config loads. Working on a copy leaves data unchanged if the
            // update fails.
            data?.copy()?.apply {
                like = !like
                updateConfig(copy())
            }
        }

        commentLL.onClick {
            data?.copy()?.apply {
                comment = !comment
                updateConfig(copy())
            }
        }

        atLL.onClick {
            data?.copy()?.apply {
                at = !at
                updateConfig(copy())
            }
        }

        informLL.onClick {
            data?.copy()?.apply {
                inform = !inform
                updateConfig(copy())
            }
        }
    }

    /**
     * Every assignment redraws all four switches through inflateConfig.
     */
    var data: NotificationConfig? = null
        set(value) {
            field = value
            inflateConfig()
        }

    private fun loadData() {
        Net.getNotificationConfig()
                .bindToLifecycle(this)
                .with(stateL) { loadData() }
                .subscribeNext { data = it.data }
    }

    private fun updateConfig(config: NotificationConfig) {
        Net.updateNotificationConfig(config)
                .bindToLifecycle(this)
                .subscribeNext { data = config }
    }

    private fun inflateConfig() {
        // While data is null, every switch shows as checked.
        likeS.isChecked = data?.like ?: true
        atS.isChecked = data?.at ?: true
        commentS.isChecked = data?.comment ?: true
        informS.isChecked = data?.inform ?: true
    }

}
