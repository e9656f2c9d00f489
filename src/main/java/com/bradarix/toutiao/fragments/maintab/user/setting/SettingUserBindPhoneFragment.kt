/*
 * Screen that binds a phone number to the user passed in as the "user" argument. One button
 * requests an SMS check code for the typed number, and the other submits the number and code to
 * update the user's phone. Each button's click stream is filtered against its EditText fields,
 * then calls UserServices with a progress dialog that is hidden once the result is back on the
 * main thread. Errors go to handleRxRetrofitError1.
 */
package com.bradarix.toutiao.fragments.maintab.user.setting

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.filterForCheckTextViewTextNotNull
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.entity.user.UserInfo
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.handleRxRetrofitError1
import java.lang.ref.WeakReference

class SettingUserBindPhoneFragment : AppBaseSubmitFragment() {
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return R.string.setting_bind_phone
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_setting_user_bind_phone, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Precondition: arguments must hold a UserInfo under "user". A missing value makes the
        // non-null cast throw.
        user=arguments?.getSerializable("user") as UserInfo
        //获取手机验证码
        ((this.view.findViewById<TextView>(R.id.btnGetPhoneCheckCodeF)).clicksNDBL(this).map {
                // The phone text is read at click time, so each request uses what is in the field
                // when the user taps.
                this.view.findViewById<EditText>(R.id.etPhoneNo).text.toString()
        }).filterForCheckTextViewTextNotNull(this, this.view.findViewById<EditText>(R.id.etPhoneNo))
            .subscribe { params ->
                ((this.createServices(UserServices::class.java)).showProgress(this)).callNetData {
                    it.getPhoneCheckCode(params)
                }
                    .observeOnAndroidMain()
                    .hideProgress(this)
                    .subscribe(
                        {
                            this.showToast(R.string.user_login_phone_get_ok_toast)
                            startCountDownTimer(this.view.findViewById(R.id.btnGetPhoneCheckCodeF))
                        },
                        {
                            this.handleRxRetrofitError1(it)
                        }
                    )
            }
        //检查表单
        (((this.view.findViewById<Button>(R.id.btnSetSubmit)).clicksNDBL(this).map {
                    // The array order matters: index 0 is the phone and index 1 is the check code,
                    // matching updateUserPhone(params[0], params[1]) and the later user.phone
                    // assignment.
                    return@map arrayOf(
                        this.view.findViewById<EditText>(R.id.etPhoneNo).text.toString(),
                        this.view.findViewById<EditText>(R.id.etCheckCode).text.toString()
                    )
                }).filterForCheckTextViewTextNotNull(this, this.view.findViewById<EditText>(R.id.etPhoneNo))).filterForCheckTextViewTextNotNull(this, this.view.findViewById<EditText>(R.id.etCheckCode))
            .subscribe { params ->
                ((this.createServices(UserServices::class.java)).showProgress(this)).callNetData {
                    it.updateUserPhone(params[0],params[1])
                }
                    .observeOnAndroidMain()
                    .hideProgress(this)
                    .subscribe(
                        {
                            // The phone stored is the one captured at click time, not a value read
                            // from the response.
                            user.phone = params[0]
                            // The changed user is written back under the same "user" key it was
                            // read from, before setSubmitOK is called.
                            getResults().putSerializable("user",user)
                            this.showToast(R.string.setting_phone_ok_toast)
                            setSubmitOK()
                        },
                        {
                            this.handleRxRetrofitError1(it)
                        }
                    )
            }

    }

    //获取短信验证码需要的倒数控件
    fun startCountDownTimer(tv: TextView) {
        // The countdown runs for 60000 ms with a tick every 1000 ms. For example,
        // millisUntilFinished = 45300 shows 45 seconds left, because integer division drops the
        // remainder.
        object : CountDownTimer(60000, 1000) {
            /**
             * A weak reference keeps the timer from holding the view. If the view is collected,
             * ticks and finish do nothing.
             */
            private val wtv = WeakReference(tv)
            override fun onFinish() {
                wtv.get()?.apply {
                    // When the countdown ends, the button is enabled again so a new code can be
                    // requested.
                    isEnabled = true
                    text = context.getString(R.string.user_login_phone_get)
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                wtv.get()?.apply {
                    // The button stays disabled for the whole countdown, which blocks repeat code
                    // requests.
                    isEnabled = false
                    text = context.getString(R.string.user_login_phone_get_ed, millisUntilFinished / 1000)
                }
            }
        }.start()
    }

    /**
     * This field is set in onViewCreated, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var user: UserInfo
}
