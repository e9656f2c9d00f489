/*
 * A password-reset screen: the user requests a phone check code, then submits that code with a new
 * password. Clicks on either button pass through empty-field checks before a network call runs,
 * with a progress dialog shown and hidden around it. A successful code request starts a 60-second
 * countdown on the request button. A successful submit stores the passed-in user in the results
 * and marks the submission as done.
 */
package com.bradarix.toutiao.fragments.maintab.user.setting

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Button
import android.widget.EditText
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.addParams
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.checkNotEmpty
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.convert2SecurityPwd
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.entity.user.UserInfo
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.handleRxRetrofitError1
import java.lang.ref.WeakReference


// The views of fragment_setting_account_forget_pwd, by their ids
private val SettingAccountPwdForgetFragment.btnGetPhoneCheckCode: TextView get() = view!!.findViewById(R.id.btnGetPhoneCheckCode)
/**
 * Each getter looks the view up again on every access, and view!! throws if it is read before
 * onCreateView or after the view is gone.
 */
private val SettingAccountPwdForgetFragment.etPhoneNo: EditText get() = view!!.findViewById(R.id.etPhoneNo)
private val SettingAccountPwdForgetFragment.etPhoneCheckCode: EditText get() = view!!.findViewById(R.id.etPhoneCheckCode)
private val SettingAccountPwdForgetFragment.etNewPwd: EditText get() = view!!.findViewById(R.id.etNewPwd)
private val SettingAccountPwdForgetFragment.btnSetSubmit: Button get() = view!!.findViewById(R.id.btnSetSubmit)

class SettingAccountPwdForgetFragment: AppBaseSubmitFragment() {

    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int = R.string.setting_pwd_forget_title

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_setting_account_forget_pwd, container, false)
    }

    // This is set from the "user" argument, and the cast throws if that argument is absent.
    private lateinit var user: UserInfo

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        user = arguments?.getSerializable("user") as UserInfo

        // 获取验证码
        btnGetPhoneCheckCode.clicksNDBL(this)
                .map { etPhoneNo.text.toString() }
                .filter { checkNotEmpty(it, R.string.user_login_phone_h){ etPhoneNo.hasFocus() } }
                .subscribe {
                    // The button is disabled as soon as the request is subscribed, so a second tap
                    // cannot send another request while one is in flight. The phone number is
                    // passed through addParams and reaches callNetData as p.
                    createServices(UserServices::class.java).showProgress(this)
                            .doOnSubscribe { btnGetPhoneCheckCode.isEnabled = false }
                            .addParams(it)
                            .callNetData { s, p -> s.getPhoneCheckCode(p!!) }
                            .observeOnAndroidMain()
                            .hideProgress(this)
                            .subscribe({
                                showToast(R.string.user_login_phone_get_ok_toast)
                                // The button stays disabled until the countdown finishes and turns
                                // it back on.
                                startCountDownTimer(btnGetPhoneCheckCode)
                            },{
                                // On failure the button is re-enabled here, because no countdown
                                // was started.
                                this.handleRxRetrofitError1(it) {btnGetPhoneCheckCode.isEnabled = true }
                            })
                }

        // 提交
        btnSetSubmit.clicksNDBL(this)
                .map { arrayOf( etPhoneNo.text.toString(),etPhoneCheckCode.text.toString(),etNewPwd.text.toString()) }
                .filter { checkNotEmpty(it[0], R.string.user_login_phone_h){ etPhoneNo.hasFocus() } }
                .filter { checkNotEmpty(it[1], R.string.user_login_v_code_h) { etPhoneCheckCode.hasFocus() } }
                .filter { checkNotEmpty(it[2], R.string.setting_pwd_new_h) { etNewPwd.hasFocus() } }
                .map { arrayOf( it[0], it[1], convert2SecurityPwd(it[2]))}
                .subscribe { params ->
                    createServices(UserServices::class.java).showProgress(this)
                            .callNetData { it.updateUserPwd("",params[1],params[2]) }
                            .observeOnAndroidMain().hideProgress(this)
                            .subscribe({
                                // The unchanged user object from the arguments is handed back to
                                // the caller through the results before setSubmitOK.
                                getResults().putSerializable("user",user)
                                showToast(R.string.setting_pwd_ok_toast)
                                setSubmitOK()
                            },{
                                this.handleRxRetrofitError1(it)
                            })
                }
    }

    fun startCountDownTimer(tv: TextView) {
        // The timer runs for 60,000 ms and ticks every 1,000 ms. Each tick shows the remaining
        // whole seconds, truncated: 42,700 ms remaining displays 42.
        val timer = object: CountDownTimer(60000,1000) {
            // A weak reference lets the TextView be collected while the timer is still running.
            // Once it is gone, get() returns null and the callbacks do nothing.
            val wtv = WeakReference(tv)

            override fun onFinish() {
                wtv.get()?.apply {
                    isEnabled = true
                    // The original label is restored after the last tick, replacing the seconds
                    // text.
                    text = context.getString(R.string.user_login_phone_get)
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                wtv.get()?.apply {
                    // This is set again on every tick, so the button cannot be re-enabled
                    // mid-countdown by other code between ticks.
                    isEnabled = false
                    text = context.getString(R.string.user_login_phone_get_ed, millisUntilFinished / 1000)
                }
            }
        }
        timer.start()
    }
}
