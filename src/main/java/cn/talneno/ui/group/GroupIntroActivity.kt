/*
 * Shows a group passed as a JSON string in the "group" intent extra: its name, description and
 * circle-cropped icon, with a back button that closes the screen and a share button that opens
 * ShareDialog. The group is parsed on first access inside setup.
 */
package cn.talneno.ui.group

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.Core
import cn.talneno.core.extensions.bindExtra
import cn.talneno.model.Group
import cn.talneno.ui.dialog.ShareDialog

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop

import org.jetbrains.anko.onClick

class GroupIntroActivity : BaseActivity() {

    val groupStr: String by bindExtra("group")

    /**
     * Parsed from groupStr on first access, then reused for the activity's lifetime.
     */
    val group: Group by lazy {
        Core.gson.fromJson(groupStr, Group::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_intro)
        // Must follow setContentView, since setup looks up views in that layout.
        setup()
    }

    private fun setup() {
        findViewById<ImageView>(R.id.backIV).onClick {
            finish()
        }
        findViewById<TextView>(R.id.titleTV).text = "圈子简介"
        findViewById<TextView>(R.id.nameTV).text = group.name
        findViewById<TextView>(R.id.introTV).text = group.description
        findViewById<TextView>(R.id.shareTV).onClick {
            ShareDialog().show(supportFragmentManager, group)
        }

        // A null iconImage sends a null model to Glide instead of skipping the load.
        Glide.with(this).load(group.iconImage?.thumbS)
            .transform(CircleCrop()).into(findViewById<ImageView>(R.id.iconIV))
        // parseColor throws on an unparseable colour string; the catch then leaves the share
        // button's default tint in place.
        try {
            findViewById<TextView>(R.id.shareTV).backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(group.backgroudColor))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
