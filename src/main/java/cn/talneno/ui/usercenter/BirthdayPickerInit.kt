/*
 * Builds a year-month-day date picker for the profile editor. Confirming a date stores it as the
 * user's birthday through DateUtils.getBirthDay, redraws the profile with inflateUser and marks
 * the activity as edited.
 */
package cn.talneno.ui.usercenter

import android.graphics.Color
import cn.talneno.R
import cn.talneno.utils.DateUtils
import com.bigkoo.pickerview.TimePickerView
import java.util.Calendar

internal class BirthdayPickerInit(val activity: EditProfileActivity) : () -> TimePickerView {
    override fun invoke(): TimePickerView {
        // The picker opens on the current date and allows 1 Jan 1900 to 1 Jan 2100. Calendar
        // months count from zero, so 0 here is January.
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        startDate.set(1900, 0, 1)
        val endDate = Calendar.getInstance()
        endDate.set(2100, 0, 1)

        return TimePickerView.Builder(activity, TimePickerView.OnTimeSelectListener { date, _ ->
            activity.user.birthday = DateUtils.getBirthDay(date)
            activity.inflateUser()
            activity.edited = true
        })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("年", "月", "日", "", "", "")
            .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
            .setDividerColor(Color.DKGRAY)
            .setContentSize(21)//滚轮文字大小
            .setCancelColor(activity.resources.getColor(R.color.text_main))
            .setSubmitColor(activity.resources.getColor(R.color.colorPrimary))
            .setDate(selectedDate)
            .setRangDate(startDate, endDate)//起始终止年月日设定
            .setBackgroundId(0x30000000) //设置外部遮罩颜色
            .setDecorView(null)
            .build()
    }
}
