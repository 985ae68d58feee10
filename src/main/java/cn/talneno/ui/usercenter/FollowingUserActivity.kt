/*
 * Lists the users that the user in the "id" extra follows, by hosting a SearchDataFragment of type
 * TypeFollowingUser. The title reads "我的关注" when isMe holds for the id and "关注" otherwise.
 */
package cn.talneno.ui.usercenter

import android.os.Bundle
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.annotation.Backable
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.isMe
import kotlinx.android.synthetic.main.activity_following_user.*
import org.jetbrains.anko.onClick

@Backable
class FollowingUserActivity : BaseActivity() {

    val id by bindExtra<String>("id")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_following_user)
        setup()
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = if (id.isMe) "我的关注" else "关注"

        val transaction = supportFragmentManager.beginTransaction()
        val fragment = SearchDataFragment.newInstance(id, SearchDataFragment.TypeFollowingUser)
        // The fragment is added only to an empty container, so a fragment restored after
        // recreation is not duplicated.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) transaction.add(R.id.container, fragment)
        transaction.commitAllowingStateLoss()
    }
}
