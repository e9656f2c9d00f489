/*
 * Shows the signed-in user's settings screen. When loading starts it fetches the profile from
 * UserServices, keeps it in the user field, and clearUser paints the name, sex, birthday, phone
 * and recommend-code rows from it. Each row's click stream opens a sub-settings fragment for
 * result with request code 200 and passes the current user under the "user" key. A RESULT_OK reply
 * brings back an updated user, which replaces the field and repaints the rows. The QQ, VX and ZFB
 * rows check the user's bound flag before starting a bind, and the matching bindFor...To methods
 * send the returned credential to the server.
 */
package com.bradarix.toutiao.fragments.maintab.user

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.applibs.framework.AppCheckFragment
import com.bradarix.applibs.framework.startFragmentForResult
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.filterOrElse
import com.bradarix.applibs.utils.loginOut
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.entity.user.UserInfo
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingAccountPwdFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingAccountRecommendCodeFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingAccountVXFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingAccountZFBFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingUserBindPhoneFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingUserBirthdayFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingUserHeaderImgFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingUserNameFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingUserPhoneFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingUserSexFragment
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.bindToZFB
import com.bradarix.toutiao.utils.bindToQQ
import com.bradarix.toutiao.utils.bindToVX
import com.bradarix.toutiao.utils.handleRxRetrofitError1
import com.bradarix.toutiao.utils.handleRxRetrofitError2
import io.reactivex.Observable
import io.reactivex.functions.Predicate

class SettingFragment : AppCheckFragment() {
    override fun getTitleResOnRunOnlyOneFragmentActivity() = R.string.setting_title
    override fun onCreateView1(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?) = inflater!!.inflate(R.layout.fragment_setting, container, false)
    /**
     * Click streams are registered here because regSettingFuns reads view!!, which is only
     * non-null once the view has been created.
     */
    override fun onViewCreated1(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        regSettingFuns()
    }

    /**
     * On success the loaded user is stored before clearUser runs, so the rows show fresh data
     * before loadOk(true) ends the load. On failure the error is handled with
     * handleRxRetrofitError2, and loadError gets null rather than the throwable.
     */
    override fun onLoadStart(loadOk: (Boolean) -> Unit, loadError: (Throwable?) -> Unit) {
        createServices(UserServices::class.java).callNetData { it.getUserInfo() }.observeOnAndroidMain().subscribe({
            user = it
            clearUser()
            loadOk(true)
        }, {
            handleRxRetrofitError2(it, true)
            loadError(null)
        })
    }

    //打开设置页并传入当前用户
    private fun goSettingFun(call: () -> Class<out AppBaseFragment>) = startFragmentForResult(200, call()) { putSerializable("user", user) }
    /**
     * The fragment class is resolved by call() on each click, not when the subscription is made.
     */
    private fun Observable<Unit>.subscribeAtStartSettingFun(call: () -> Class<out AppBaseFragment>) = this.subscribe { goSettingFun(call) }
    /**
     * Only repaints the rows from the user field; it never resets the field. With a null user the
     * safe calls pass null into each text, so callers should set user first.
     */
    private fun clearUser() {
        view!!.findViewById<TextView?>(R.id.tvName)?.text = user?.name.toString()
        view!!.findViewById<TextView?>(R.id.tvSex)?.text = user?.getSexStr(context).toString()
        view!!.findViewById<TextView?>(R.id.tvBirthday)?.text = user?.birthday

        view!!.findViewById<TextView?>(R.id.tvPhone)?.text = user?.phone.toString()
        // The phone row and the bind-phone row are mutually exclusive. A null user or an empty
        // phone such as "" hides the phone row and shows the bind row. A phone like "138..." does
        // the reverse.
        if (user == null || TextUtils.isEmpty(user!!.phone)){
            view!!.findViewById<LinearLayout>(R.id.layoutSetPhone).visibility=View.GONE
            view!!.findViewById<LinearLayout>(R.id.layoutSetBindPhone).visibility=View.VISIBLE
        }else{
            view!!.findViewById<LinearLayout>(R.id.layoutSetPhone).visibility=View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.layoutSetBindPhone).visibility=View.GONE
        }

        // Shown only when isHasRecommendMeCode is exactly false. A null user yields null, which is
        // not equal to false, so the row stays hidden.
        view!!.findViewById<LinearLayout>(R.id.layoutSetRCode).visibility = if (user?.isHasRecommendMeCode == false) View.VISIBLE else View.GONE
    }

    /**
     * Several rows are subscribed and then set to GONE right away. Their handlers stay wired, but
     * a user can't reach them unless something makes the row visible again.
     */
    private fun regSettingFuns() {
        //头像
        view!!.findViewById<LinearLayout>(R.id.layoutSetHeaderImg).clicksNDBL(this).subscribeAtStartSettingFun { SettingUserHeaderImgFragment::class.java }
        view!!.findViewById<LinearLayout>(R.id.layoutSetHeaderImg).visibility=View.GONE
        //昵称
        view!!.findViewById<LinearLayout>(R.id.layoutSetNickName).clicksNDBL(this).subscribeAtStartSettingFun { SettingUserNameFragment::class.java }
        view!!.findViewById<LinearLayout>(R.id.layoutSetNickName).visibility=View.GONE
        //性别、生日
        view!!.findViewById<LinearLayout>(R.id.layoutSetSex).clicksNDBL(this).subscribeAtStartSettingFun { SettingUserSexFragment::class.java }
        // Sex and birthday both open their own fragment, and each result returns under code 200
        // like every other row.
        view!!.findViewById<LinearLayout>(R.id.layoutSetBirthday).clicksNDBL(this).subscribeAtStartSettingFun { SettingUserBirthdayFragment::class.java }
        //手机
        view!!.findViewById<LinearLayout>(R.id.layoutSetPhone).clicksNDBL(this).subscribeAtStartSettingFun { SettingUserPhoneFragment::class.java }
        // Only one of this row and the phone row is visible at a time, as decided in clearUser.
        view!!.findViewById<LinearLayout>(R.id.layoutSetBindPhone).clicksNDBL(this).subscribeAtStartSettingFun { SettingUserBindPhoneFragment::class.java }
        //密码、支付宝、微信账户
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountPwd).clicksNDBL(this).subscribeAtStartSettingFun { SettingAccountPwdFragment::class.java }
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountZFB).clicksNDBL(this).subscribeAtStartSettingFun { SettingAccountZFBFragment::class.java }
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountVX).clicksNDBL(this).subscribeAtStartSettingFun { SettingAccountVXFragment::class.java }
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountPwd).visibility=View.GONE
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountZFB).visibility=View.GONE
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountVX).visibility=View.GONE
        //推荐码
        view!!.findViewById<LinearLayout>(R.id.layoutSetRCode).clicksNDBL(this).subscribeAtStartSettingFun { SettingAccountRecommendCodeFragment::class.java }

        //QQ.VX.ZFB
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountBindQQ).clicksNDBL(this).filterOrElse(Predicate<Unit> { !user!!.isBindedQQ }, { showToast(R.string.setting_account_bind_qq_ed_fail) }).subscribe { bindToQQ() }
        // Like the VX and ZFB rows below, a click gets through only when the account is not yet
        // bound; otherwise a toast says it is already bound. user!! means a click before a
        // successful load throws.
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountBindQQ).visibility=View.GONE
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountBindVX).clicksNDBL(this).filterOrElse(Predicate<Unit> { !user!!.isBindedVX }, { showToast(R.string.setting_account_bind_vx_ed_fail) }).subscribe { bindToVX() }
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountBindZFB).clicksNDBL(this).filterOrElse(Predicate<Unit> { !user!!.isBindedZFB }, { showToast(R.string.setting_account_bind_zfb_ed_fail) }).subscribe { bindToZFB() }
        //退出
        view!!.findViewById<LinearLayout>(R.id.layoutSetAccountLogout).clicksNDBL(this).subscribe { logout() }
    }

    /**
     * Cancel does nothing. Confirm clears the login with loginOut, shows a toast, and reports
     * submission through setSubmitOK.
     */
    private fun logout() {
        val alertDialog = AlertDialog.Builder(context)
                .setTitle(R.string.setting_account_logout_dialog_title)
                .setMessage(R.string.setting_account_logout_dialog_msg)
                .setNegativeButton(R.string.setting_account_logout_dialog_cancel) { dialog, which -> }
                .setPositiveButton(R.string.setting_account_logout_dialog_ok) { dialog, which ->
                    loginOut()
                    showToast(R.string.user_login_out_ok_toast)
                    setSubmitOK()
                }.create()
        alertDialog.show()
    }

    /**
     * Called with the openId from a QQ bind. Progress is shown before the request and hidden after
     * the switch to the main thread. On success it toasts and repaints from the user field as it
     * stands; this method does not replace that field. Errors go to handleRxRetrofitError1.
     */
    fun bindForQQTo(openId: String) {
        createServices(UserServices::class.java).showProgress(this)
                .callNetData { it.bindForQQ(UserServices.QQ_BIND_URL, openId) }.observeOnAndroidMain().hideProgress(this).subscribe({
                    showToast(R.string.setting_account_bind_qq_ok_toast)
                    clearUser()
                }, { handleRxRetrofitError1(it) })
    }

    /**
     * Same flow as bindForQQTo, but it sends the VX token to VX_BIND_URL.
     */
    fun bindForVXTo(token: String) {
        createServices(UserServices::class.java).showProgress(this)
                .callNetData { it.bindForVX(UserServices.VX_BIND_URL, token) }.observeOnAndroidMain().hideProgress(this).subscribe({
                    showToast(R.string.setting_account_bind_vx_ok_toast)
                    clearUser()
                }, { handleRxRetrofitError1(it) })
    }

    /**
     * Same flow as bindForQQTo, but it sends the ZFB auth code to ZFB_BIND_URL.
     */
    fun bindForZFBTo(authCode: String) {
        createServices(UserServices::class.java).showProgress(this)
                .callNetData { it.bindForZFB(UserServices.ZFB_BIND_URL, authCode) }.observeOnAndroidMain().hideProgress(this).subscribe({
                    showToast(R.string.setting_account_bind_zfb_ok_toast)
                    clearUser()
                }, { handleRxRetrofitError1(it) })
    }

    /**
     * Null until onLoadStart succeeds or a code-200 result delivers a user. Every row's display
     * and each bind check read this field.
     */
    private var user: UserInfo? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 400 is never started from this class. Its OK result reloads the whole page through
        // reLoadStart instead of patching the user field.
        if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            reLoadStart()
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // The non-null cast throws if the OK result has no "user" extra, so every sub-settings
            // fragment must return one.
            user = data?.getSerializableExtra("user") as UserInfo
            clearUser()
            // Reports that something changed while keeping this screen open, unlike logout's
            // setSubmitOK.
            setSubmitOKKeepActivity()
        }
    }
}
