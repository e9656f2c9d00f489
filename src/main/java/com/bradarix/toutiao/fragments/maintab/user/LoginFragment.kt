/*
 * Drives a phone-number login screen. The user enters a number and then either an SMS check code,
 * fetched through a countdown-limited button, or a password when the password checkbox is shown
 * and checked; an optional RCode can also be entered. onViewCreated wires the checkboxes and calls
 * regSmsAuto before autoInput, because autoInput may start the SMS monitor, and that call does
 * nothing until smsRev exists. Incoming SMS text arrives through the observer's Handler and is
 * written into the code field. Every login path, phone or third-party, passes the returned token
 * to logined, shows a toast and calls setSubmit(true, true).
 */
package com.bradarix.toutiao.fragments.maintab.user

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.transition.TransitionManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.addParams
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.checkNotEmpty
import com.bradarix.applibs.utils.checkPermission
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.getSharedPreferencesMainDef_String
import com.bradarix.applibs.utils.getSharedPreferencesMainDef_putString
import com.bradarix.applibs.utils.logined
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.setAB
import com.bradarix.applibs.utils.showToast
import com.bradarix.framework.sms.SMSContentObserver
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.handleRxRetrofitError1
import com.bradarix.toutiao.utils.loginForQQ
import com.bradarix.toutiao.utils.loginForVX
import com.bradarix.toutiao.utils.loginForZFB
import java.lang.ref.WeakReference

/**
 * 登录
 */
class LoginFragment : AppBaseSubmitFragment() {

    /**
     * While this is false, cdHavePwd stays hidden, so the form offers only the SMS-code flow, and
     * the RCode listener never changes that checkbox's visibility.
     */
    private var isShowHasPwd = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_user_login, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Embedded in a main tab, the form leaves the action bar and its up arrow to the tabs.
        if (parentFragment == null) setAB(getView().findViewById(R.id.toolbar), true)
        activity?.title = ""

        // Checking cdHavePwd switches to password mode: it hides the RCode option and the get-code
        // button, relabels the code field with the password hint and stops SMS autofill.
        // Unchecking reverses all of these steps and restarts the monitor.
        getView().findViewById<CheckBox>(R.id.cdHavePwd).visibility = if (isShowHasPwd) View.VISIBLE else View.GONE
        getView().findViewById<CheckBox>(R.id.cdHavePwd).setOnCheckedChangeListener { _, isChecked ->
            TransitionManager.beginDelayedTransition((view as ViewGroup))
            getView().findViewById<CheckBox>(R.id.cdHaveRCode).visibility = if (isChecked) View.GONE else View.VISIBLE
            if (isChecked) {
                getView().findViewById<CheckBox>(R.id.cdHaveRCode).isSelected = false
                getView().findViewById<TextView>(R.id.btnGetPhoneCheckCode).visibility = View.GONE
                getView().findViewById<EditText>(R.id.etPhoneCheckCode).setHint(R.string.user_login_v_pwd_h)
                stopSmsMonitor()
            } else {
                getView().findViewById<TextView>(R.id.btnGetPhoneCheckCode).visibility = View.VISIBLE
                getView().findViewById<EditText>(R.id.etPhoneCheckCode).setHint(R.string.user_login_v_code_h)
                startSmsMonitor()
            }
        }
        // Showing the RCode field and showing the password option exclude each other. With RCode
        // checked, etRCode appears and cdHavePwd is hidden, but cdHavePwd is touched only when
        // isShowHasPwd allows it to be shown at all.
        getView().findViewById<CheckBox>(R.id.cdHaveRCode).setOnCheckedChangeListener { _, isChecked ->
            TransitionManager.beginDelayedTransition((view as ViewGroup))
            if (isShowHasPwd) {
                getView().findViewById<CheckBox>(R.id.cdHavePwd).visibility = if (isChecked) View.GONE else View.VISIBLE
            }
            getView().findViewById<EditText>(R.id.etRCode).visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        // regSmsAuto must run before autoInput, since startSmsMonitor does nothing while smsRev is
        // null.
        regSmsAuto()
        autoInput()
        getVCode()
        login()
        otherLogin()
    }

    override fun isUseDefToolBarOnRunOnlyOneFragmentActivity() = false

    private fun login() {
        // Each click is mapped to [phone, code or password, RCode]. The array then goes through
        // checkNotEmpty twice, first for the phone and then for the second field, before any
        // request is built.
        getView().findViewById<Button>(R.id.btnLogin).clicksNDBL(this)
            .map { arrayOf(getView().findViewById<EditText>(R.id.etPhoneNo).text.toString(), getView().findViewById<EditText>(R.id.etPhoneCheckCode).text.toString(), getView().findViewById<EditText>(R.id.etRCode).text.toString()) }
            .filter {
                checkNotEmpty(it[0], R.string.user_login_phone_h) {
                    getView().findViewById<EditText>(R.id.etPhoneNo).hasFocus()
                }
            }
            .filter {
                // The prompt for an empty second field follows the mode: the password hint when
                // cdHavePwd is checked, otherwise the code hint.
                checkNotEmpty(it[1], if (getView().findViewById<CheckBox>(R.id.cdHavePwd).isChecked) R.string.user_login_v_pwd_h else R.string.user_login_v_code_h) {
                    getView().findViewById<EditText>(R.id.etPhoneCheckCode).hasFocus()
                }
            }
            .subscribe { v ->
                createServices(UserServices::class.java).showProgress(this@LoginFragment, R.string.user_login_in_ing)
                    .callNetData {
                        // Password mode calls the two-argument login(phone, password). Code mode
                        // also sends v[2], the RCode text, which may be empty because that field
                        // is optional.
                        if (getView().findViewById<CheckBox>(R.id.cdHavePwd).isChecked)
                            it.login(v[0], v[1])
                        else
                            it.login(v[0], v[1], v[2])
                    }
                    .observeOnAndroidMain()
                    .hideProgress(this@LoginFragment)
                    .map { it.token }
                    .subscribe({
                        // Saving the phone under "login_phone" lets autoInput prefill it on the
                        // next visit, ahead of the device's line number.
                        context.getSharedPreferencesMainDef_putString("login_phone", v[0])
                        context?.logined(it)
                        showToast(R.string.user_login_in_ok_toast)
                        getView().findViewById<Button>(R.id.btnLogin).isEnabled = true
                        setSubmit(true, true)
                    }, {
                        // btnLogin is re-enabled on both success and error, so a failed attempt
                        // can be retried.
                        handleRxRetrofitError1(it) {
                            getView().findViewById<Button>(R.id.btnLogin).isEnabled = true
                        }
                    })
            }
    }

    private fun getVCode() {
        // This flow needs only the phone number. The button is disabled when the request
        // subscribes and is re-enabled by the progress callback or the error handler. On success
        // it stays disabled under the countdown.
        getView().findViewById<TextView>(R.id.btnGetPhoneCheckCode).clicksNDBL(this)
            .map { getView().findViewById<EditText>(R.id.etPhoneNo).text.toString() }
            .filter {
                checkNotEmpty(it, R.string.user_login_phone_h) {
                    getView().findViewById<EditText>(R.id.etPhoneNo).hasFocus()
                }
            }
            .subscribe { phone ->
                createServices(UserServices::class.java).showProgress(this@LoginFragment, "") {
                    getView().findViewById<TextView>(R.id.btnGetPhoneCheckCode).isEnabled = true
                }
                    .doOnSubscribe { getView().findViewById<TextView>(R.id.btnGetPhoneCheckCode).isEnabled = false }
                    .addParams(phone)
                    .callNetData { it, p -> it.getPhoneCheckCode(p!!) }
                    .observeOnAndroidMain()
                    .hideProgress(this@LoginFragment)
                    .subscribe({
                        showToast(R.string.user_login_phone_get_ok_toast)
                        // On success the countdown takes over the button. The WeakReference lets
                        // the timer outlive the view without keeping the TextView reachable.
                        startCountDownTimer(WeakReference(getView().findViewById(R.id.btnGetPhoneCheckCode)))
                    }, {
                        handleRxRetrofitError1(it) {
                            getView().findViewById<TextView>(R.id.btnGetPhoneCheckCode).isEnabled = true
                        }
                    })
            }
    }

    /**
     * The timer runs for 60 000 ms with 1 000 ms ticks, so the label shows the seconds left; for
     * example, millisUntilFinished 42 000 shows 42. Each tick also keeps the button disabled, and
     * onFinish restores the label and enables the button. If the TextView has been collected,
     * get() returns null and both callbacks do nothing.
     */
    internal fun startCountDownTimer(wtv: WeakReference<TextView>) {
        object : CountDownTimer(1000 * 60, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                wtv.get()?.apply {
                    isEnabled = false
                    text = context.getString(R.string.user_login_phone_get_ed, millisUntilFinished / 1000)
                }
            }

            override fun onFinish() {
                wtv.get()?.apply {
                    isEnabled = true
                    text = context.getString(R.string.user_login_phone_get)
                }
            }

        }.start()
    }

    /**
     * Missing permissions are gathered in a fixed order, READ_SMS then READ_PHONE_STATE, and
     * requested together under code 2. onRequestPermissionsResult relies on that order, and no
     * request is made when both permissions are already held.
     */
    private fun autoInput() {
        val perms = mutableListOf<String>()
        if (checkPermission("android.permission.READ_SMS")) {
            startSmsMonitor()
        } else perms.add("android.permission.READ_SMS")

        // A saved login phone wins. The device line number is read, or its permission requested,
        // only when nothing was saved.
        val phone = context.getSharedPreferencesMainDef_String("login_phone", "")
        if (!TextUtils.isEmpty(phone)) {
            getView().findViewById<EditText>(R.id.etPhoneNo).setText(phone)
        } else {
            if (checkPermission("android.permission.READ_PHONE_STATE"))
                getView().findViewById<EditText>(R.id.etPhoneNo).setText(getPhoneNo())
            else perms.add("android.permission.READ_PHONE_STATE")
        }
        if (perms.size > 0) requestPermissions(perms.toTypedArray(), 2)
    }

    /**
     * With two results, index 0 is READ_SMS and index 1 is READ_PHONE_STATE, matching the order in
     * autoInput. With one result, the permission name is checked, because either permission may
     * have been the only one missing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 2) {
            if (permissions.size == 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) startSmsMonitor()
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) getView().findViewById<EditText>(R.id.etPhoneNo).setText(getPhoneNo())
            } else if (permissions.size == 1) {
                if ("android.permission.READ_SMS" == permissions[0] && grantResults[0] == PackageManager.PERMISSION_GRANTED) startSmsMonitor()
                else if ("android.permission.READ_PHONE_STATE" == permissions[0] && grantResults[0] == PackageManager.PERMISSION_GRANTED) getView().findViewById<EditText>(R.id.etPhoneNo).setText(getPhoneNo())
            }
        }
    }

    /**
     * line1Number may be null, which becomes "". A leading "+86", matched case-insensitively, is
     * cut off, so "+86123" returns "123"; any other number is returned unchanged.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun getPhoneNo(): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var no = tm.line1Number
        if (no == null) no = ""
        else if (no.startsWith("+86", true)) {
            no = no.substring(3)
        }

        return no
    }

    /**
     * This does nothing while smsRev has not been created yet or the fragment is detached.
     */
    private fun startSmsMonitor() {
        if (smsRev != null && !isDetached) smsRev?.startMonitor()
    }

    private fun stopSmsMonitor() {
        smsRev?.stopMonitor()
    }

    /**
     * Created by regSmsAuto, started by autoInput or the permission result, toggled by the
     * password checkbox and stopped in onDetach.
     */
    private var smsRev: SMSContentObserver? = null

    private fun regSmsAuto() {
        // Any earlier observer is stopped before it is replaced, so a recreated view does not
        // leave a second monitor running.
        smsRev?.stopMonitor()
        // Messages with what == 1 carry the text to put in the code field. Returning false also
        // passes each message on to the Handler's own handleMessage.
        smsRev = SMSContentObserver(Handler(Handler.Callback {
            // The view check guards against filling the field after the fragment's view is gone.
            if (it.what == 1 && view != null) {
                getView().findViewById<EditText>(R.id.etPhoneCheckCode).setText(it.obj?.toString())
            }
            return@Callback false
        }), context, 1)
    }

    override fun onDetach() {
        smsRev?.stopMonitor()
        super.onDetach()
    }

    private fun otherLogin() {
        // Each third-party icon starts its own flow. The loginForQQ icon is wired but then hidden,
        // so that path cannot be started from this screen.
        getView().findViewById<ImageView>(R.id.ivLoginForVX).clicksNDBL(this).subscribe {
            this@LoginFragment.loginForVX()
        }
        getView().findViewById<ImageView>(R.id.ivLoginForQQ).clicksNDBL(this).subscribe {
            this@LoginFragment.loginForQQ()
        }
        getView().findViewById<ImageView>(R.id.ivLoginForZFB).clicksNDBL(this).subscribe {
            this@LoginFragment.loginForZFB()
        }
        getView().findViewById<ImageView>(R.id.ivLoginForQQ).visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Declared as a member extension, this can be called only where a LoginFragment receiver is in
     * scope. It exchanges the openId for a token at QQ_LOGIN_URL and finishes like the phone
     * login, but it saves no phone and does not touch btnLogin.
     */
    fun LoginFragment.loginForQQTo(openId: String) {
        createServices(UserServices::class.java).showProgress(this).callNetData { it.loginForQQ(UserServices.QQ_LOGIN_URL, openId) }
            .map { it.token }
            .observeOnAndroidMain()
            .hideProgress(this)
            .subscribe({
                context?.logined(it)
                showToast(R.string.user_login_in_ok_toast)
                setSubmit(true, true)
            }, {
                handleRxRetrofitError1(it)
            })
    }


    /**
     * Works like loginForQQTo, but sends vx_code to VX_LOGIN_URL.
     */
    fun LoginFragment.loginForVXTo(vx_code: String) {
        createServices(UserServices::class.java).showProgress(this).callNetData { it.loginForVX(UserServices.VX_LOGIN_URL, vx_code) }
            .map { it.token }
            .observeOnAndroidMain()
            .hideProgress(this)
            .subscribe({
                context?.logined(it)
                showToast(R.string.user_login_in_ok_toast)
                setSubmit(true, true)
            }, {
                handleRxRetrofitError1(it)
            })
    }

    /**
     * Unlike the other two, this is a plain member rather than an extension. It sends authCode to
     * ZFB_LOGIN_URL and handles the token like they do, and its error handler also gets no
     * callback to restore any view.
     */
    fun loginForZFBTo(authCode: String) {
        createServices(UserServices::class.java).showProgress(this).callNetData { it.loginForZFB(UserServices.ZFB_LOGIN_URL, authCode) }
            .map { it.token }
            .observeOnAndroidMain()
            .hideProgress(this)
            .subscribe({
                context?.logined(it)
                showToast(R.string.user_login_in_ok_toast)
                setSubmit(true, true)
            }, {
                handleRxRetrofitError1(it)
            })
    }
}
