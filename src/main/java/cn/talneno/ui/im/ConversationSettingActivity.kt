/*
 * Settings screen for one chat conversation: it starts from the mute flag passed in the intent,
 * lets the user toggle mute through a server call, and opens feedback to report the conversation.
 * Local state and the switch change only after the server call succeeds, and then a bus event
 * tells other screens.
 */
package cn.talneno.ui.im

import android.os.Bundle
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.IMMuteChangeEvent
import cn.talneno.core.annotation.Backable
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.net.Net
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_conversation_setting.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

@Backable
class ConversationSettingActivity : BaseActivity() {

    val mute by bindExtra<Boolean>("mute")
    val cid by bindExtra<String>("cid")
    val uid by bindExtra<String>("uid")

    var isMuted = false
        set(muted) {
            field = muted
            // Assigning isMuted touches the view, so it must happen after setContentView; the
            // initializer above writes the field directly and skips this setter.
            muteS.isChecked = muted
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_setting)
        setup()
    }

    private fun setup() {
        isMuted = mute
        titleTV.text = "聊天设置"
        backIV.onClick {
            finish()
        }
        reportLL.onClick {
            report()
        }
        muteLL.onClick {
            toggleMute()
        }
        // The switch ignores taps, so its state changes only through isMuted after a successful
        // call.
        muteS.isClickable = false
    }

    private fun toggleMute() {
        Net.muteChat(uid, !isMuted)
                .bindToLifecycle(this)
                .toastOnError()
                .subscribeNext {
                    isMuted = !isMuted
                    RxBus.defaultBus.post(IMMuteChangeEvent(uid, isMuted))
                }
    }

    private fun report() {
        startActivity<FeedbackActivity>("id" to cid, "type" to "chat_conversation")
    }
}
