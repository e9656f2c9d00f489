/*
 * Lets the user choose a birthday on a date picker and saves it to the server. On view creation it
 * reads the UserInfo from the arguments, caps the picker at today and sets its starting day. Each
 * submit click turns the picker's value into a year-month-day string. That string is sent through
 * updateUserInfo with the user's other fields unchanged. On success the date is stored in the user
 * and put in the results.
 */
package com.bradarix.toutiao.fragments.maintab.user.setting

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.entity.user.UserInfo
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.handleRxRetrofitError1
import io.reactivex.functions.Consumer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SettingUserBirthdayFragment : AppBaseSubmitFragment() {
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int = R.string.setting_account_birthday_title

   private lateinit var user: UserInfo

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
             =inflater?.inflate(R.layout.fragment_setting_user_birthday,container,false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // Needs a "user" Serializable argument; if it is missing, the cast throws.
        user = arguments?.getSerializable("user") as UserInfo
        val calend: Calendar = Calendar.getInstance()

        val dp = getView()!!.findViewById<DatePicker>(R.id.dpBirthday)
        // The max date is taken before calend is moved below, so days after today cannot be
        // picked.
        dp.maxDate = calend.timeInMillis

        if (TextUtils.isEmpty(user!!.birthday)) {
            // With no stored birthday the picker starts eighteen years back, so a current year Y
            // opens at Y-18 on today's month and day.
            calend.set(Calendar.YEAR, calend.get(Calendar.YEAR) - 18)
        } else {
            try {
                val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)
                val d = fmt.parse(user!!.birthday)
                // If the stored birthday does not parse, the exception is swallowed and calend
                // stays at today.
                calend.time = d
            } catch (e: ParseException) {

            }

        }
        getView()!!.findViewById<DatePicker>(R.id.dpBirthday).init(calend.get(Calendar.YEAR), calend.get(Calendar.MONTH), calend.get(Calendar.DAY_OF_MONTH), null)

        val btn = getView()!!.findViewById<Button>(R.id.btnSetSubmit)

        // DatePicker months are zero-based, hence the +1. Parts are not zero-padded, so month
        // index 2 and day 5 give "-3-5".
        btn.clicksNDBL(this)
                .map {  getView()!!.findViewById<DatePicker>(R.id.dpBirthday) }
                .map { "${it.year}"+"-"+"${it.month+1}" +"-"+ "${it.dayOfMonth}" }
                .subscribe(Consumer {
                    val d = it!!
            createServices(UserServices::class.java).showProgress(this)
                    .callNetData { it.updateUserInfo(user.name, user.headerImg, user.sex, d) }.observeOnAndroidMain().hideProgress(this)
                    .subscribe(
                            Consumer {
                                // The local user changes only after the server call succeeds.
                                user.birthday = d
                                getResults().putSerializable("user", user)
                               showToast(R.string.setting_birthday_ok_toast)
                                setSubmitOK()
                            },
                            Consumer {
                                // The error callback is empty, so a failed call leaves user and
                                // results unchanged.
                                handleRxRetrofitError1(it) {}
                            })
        })

    }
}
