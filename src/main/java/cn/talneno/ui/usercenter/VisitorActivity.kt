/*
 * Screen that lists visitors for the id passed as an extra. The title depends on id.isMe, and the
 * list is a SearchDataFragment in visitor mode placed in the container.
 */
package cn.talneno.ui.usercenter

import android.os.Bundle
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.annotation.Backable
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.isMe
import kotlinx.android.synthetic.main.activity_visitor.*
import org.jetbrains.anko.onClick

@Backable
class VisitorActivity : BaseActivity() {
    val id: String by bindExtra("id")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor)
        setup()
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = if (id.isMe) "我的访客" else "访客"
        val fragment = SearchDataFragment.newInstance(id, SearchDataFragment.TypeVisitor)
        // After recreation, the fragment manager has already restored a fragment in container.
        // Adding only when the container is empty prevents a second copy; in that case the newly
        // built fragment goes unused.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) supportFragmentManager.beginTransaction().apply {
            add(R.id.container, fragment)
            commitAllowingStateLoss()
        }
    }
}
