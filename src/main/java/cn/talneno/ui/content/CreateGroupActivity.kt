/*
 * Provides a screen where the user enters a name and a description and submits them as a suggested
 * group. Each text watcher calls onContentChange, which updates the name counter and enables the
 * submit text only while both fields are non-empty. Submitting sends both texts through
 * Net.addGroup, bound to the activity lifecycle, with a loading indicator and an error toast. On
 * success it shows AddGroupDialog, passing a callback that finishes the activity.
 */
package cn.talneno.ui.content

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.withLoading
import cn.talneno.net.Net
import cn.talneno.ui.dialog.AddGroupDialog
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_create_group.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor

class CreateGroupActivity: BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)

        // setup has to run after setContentView because it uses views from that layout.
        setup()
    }

    private fun setup(){
        backIV.onClick { finish() }
        titleTV.text = "建议增加圈子"
        rightTV.text = "提交"
        rightTV.visible()

        nameET.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                onContentChange()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        descET.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                onContentChange()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // This runs once directly so the counter and button state are correct before any typing,
        // since the watchers fire only on edits.
        onContentChange()

        rightTV.onClick { commit() }
    }

    private fun onContentChange(){
        val canCommit = !nameET.text.isNullOrEmpty() && !descET.text.isNullOrEmpty()
        // For example, a name of "abc" shows "3/10".
        nameCountTV.text = "${nameET.text.toString().length}/10"
        // A disabled view does not deliver clicks, so commit cannot run while either field is
        // empty.
        rightTV.isEnabled = canCommit
        rightTV.textColor = if(canCommit) resColor(R.color.accent) else Color.parseColor("#666666")
    }

    private fun commit(){
        Net.addGroup(nameET.text.toString(), descET.text.toString())
            .bindToLifecycle(this)
            .withLoading(this)
            .toastOnError()
            .subscribeNext{
                // The dialog appears only on a successful emission, because errors are turned into
                // toasts first.
                AddGroupDialog().show(supportFragmentManager) {
                    finish()
                }
            }
    }
}
