/*
 * Collects a gender and a birth date during sign-in, sends them to the server, and then opens the
 * group recommendation screen. Setting either property re-renders the views through inflate. The
 * next button is enabled only once both values are set. The date picker is built lazily on first
 * use and writes its choice back through the birth setter. On success, the returned session gets
 * the current local token copied onto it before it is opened.
 */
package cn.talneno.ui.auth

import android.graphics.Color
import android.os.Bundle
import android.view.View

import cn.talneno.BaseActivity
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.visible
import cn.talneno.core.store.Session
import cn.talneno.core.store.getSession
import cn.talneno.net.Net

import com.bigkoo.pickerview.TimePickerView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_sign_in_age.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class SignInInfoAgeActivity : BaseActivity() {

    /**
     * Every assignment, including from the gender buttons, re-runs inflate so the views stay in
     * sync.
     */
    var gender: String? = null
        set(value) {
            field = value
            inflate()
        }

    var birth: Date? = null
        set(value) {
            field = value
            inflate()
        }

    /**
     * Throws if birth is null, but it is only read from commit, which nextTV allows only once
     * birth is set.
     */
    val birthString: String
        get() = SimpleDateFormat("yyyy-MM-dd").format(birth!!)

    /**
     * The selectable range runs from 1 January 1900 to the moment of first use, so later dates
     * can't be picked.
     */
    private val birthdayTimePicker: TimePickerView by lazy {
        val dateNow = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        startDate.set(1900, 0, 1)
        val endDate = Calendar.getInstance()


        TimePickerView.Builder(this, object : TimePickerView.OnTimeSelectListener {
            override fun onTimeSelect(date: Date, v: View?) {
                // Assigning through the setter refreshes the views.
                birth = date
            }
        })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .setLabel("年", "月", "日", "", "", "")
                .isCenterLabel(false).setDividerColor(Color.DKGRAY)
                .setContentSize(26).setCancelColor(resources.getColor(cn.talneno.R.color.text_main))
                .setSubmitColor(resources.getColor(cn.talneno.R.color.text_main))
                .setDate(dateNow).setRangDate(startDate, endDate)
                .setBackgroundId(0x30000000).setDecorView(null).build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(cn.talneno.R.layout.activity_sign_in_age)
        setup()
    }


    private fun setup() {
        ageFL.onClick {
            selectBirth()
        }

        genderMaleTV.onClick {
            gender = "male"
        }

        genderFemaleTV.onClick {
            gender = "female"
        }

        // Moves on without sending anything to the server.
        skipTV.onClick {
            startActivity<SigninRecommendGroupActivity>()
            finish()
        }

        nextTV.onClick {
            commit()
        }
    }


    private fun selectBirth() {
        val calendar = Calendar.getInstance()
        // Reopening the picker shows the previous choice, or today when nothing is chosen yet.
        calendar.time = birth ?: Date()
        birthdayTimePicker.setDate(calendar)
        birthdayTimePicker.show()
    }

    private fun inflate() {
        nextTV.isEnabled = gender != null && birth != null
        genderDivider.visibility = (gender == null || gender!!.isBlank()).toVisibility()
        genderMaleTV.isSelected = gender == "male"
        genderFemaleTV.isSelected = gender == "female"
        if (birth != null) {
            ageHintTV.gone()
            ageContentLL.visible()
            val date = birth!!
            // Date.year counts from 1900 and month from 0, so a picked 5 March 1990 shows 1990年,
            // 3月 and 5日.
            ageYearTV.text = "${date.year + 1900}年"
            ageMonthTV.text = "${date.month + 1}月"
            ageDayTV.text = "${date.date}日"
        }
    }


    private fun commit() {
        // gender!! relies on nextTV being enabled only when both fields are set.
        Net.updateGenderBirthday(gender!!, birthString)
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext {
                    // A null data payload leaves the user on this screen.
                    it.data?.let {
                        // Carries the stored session's localToken onto the new session before
                        // Session.open takes it.
                        it.localToken = getSession(this)?.user?.localToken
                        Session.open(it)
                        startActivity<SigninRecommendGroupActivity>()
                        finish()
                    }
                }
    }
}
