/*
 * Lets a user change their account password. Submitting reads the old and new password fields,
 * rejects empty input or an unchanged password, converts both with convert2SecurityPwd and sends
 * them through UserServices.updateUserPwd. A link opens a forgot-password fragment under request
 * code 2002. A successful update and an OK result from that fragment both put the same UserInfo
 * into getResults() and call setSubmitOK(). onViewCreated has to set the user field before either
 * click handler runs.
 */
package com.bradarix.toutiao.fragments.maintab.user.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import cn.belmemex.toutiao.R

import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.framework.startFragmentForResult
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

class SettingAccountPwdFragment : AppBaseSubmitFragment() {


    /**
     * Assigned in onViewCreated from the "user" argument and returned unchanged to the caller on
     * success.
     */
    private lateinit var user: UserInfo

    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return R.string.setting_pwd_title
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_setting_account_pwd, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null cast throws if the "user" argument is missing, so callers must always
        // supply it.
        user = arguments?.getSerializable("user") as UserInfo

        // Forgot-password flow; its result is handled in onActivityResult
        this.view!!.findViewById<TextView>(R.id.tvGoForgetPwd).clicksNDBL(this)
                .subscribe {
                    // The request code must match the 2002 checked in onActivityResult.
                    startFragmentForResult(2002, SettingAccountPwdForgetFragment::class.java) {
                        putSerializable("user", user)
                    }
                }

        // Each click reads both fields and is dropped if either is empty or both are equal. The
        // checks run on the raw text, so "abc"/"abc" is rejected before any conversion or network
        // call.
        this.view!!.findViewById<Button>(R.id.btnSetSubmit).clicksNDBL(this)
                .map { arrayOf(
                        this.view!!.findViewById<EditText>(R.id.etOldPwd).text.toString(),
                        this.view!!.findViewById<EditText>(R.id.etNewPwd).text.toString()
                ) }
                .filter { checkNotEmpty(it[0]) {} }
                .filter { checkNotEmpty(it[1]) {} }
                .filter { checkNewEqOld(it[0], it[1]) }
                .map { arrayOf(
                        convert2SecurityPwd(it[0]),
                        convert2SecurityPwd(it[1])
                ) }
                .subscribe {
                    val sOldPwd = it[0]
                    val sNewPwd = it[1]
                    // The converted passwords go as the first and third arguments of
                    // updateUserPwd, with an empty string between them.
                    createServices(UserServices::class.java)
                            .addParams(it)
                            .showProgress(this)
                            .callNetData { s, _ -> s.updateUserPwd(sOldPwd, "", sNewPwd) }
                            .observeOnAndroidMain()
                            .hideProgress(this)
                            .subscribe({
                                getResults().putSerializable("user", user)
                                showToast(R.string.setting_pwd_ok_toast)
                                setSubmitOK()
                            }) { e -> handleRxRetrofitError1(e) }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result closes this screen as submitted. Any other result leaves it open.
        if (requestCode == 2002 && resultCode == Activity.RESULT_OK) {
            getResults().putSerializable("user", user)
            setSubmitOK()
        }
    }

    /**
     * Returns true when the passwords differ so the filter passes. For equal passwords it shows a
     * toast and returns false.
     */
    private fun checkNewEqOld(old: String, newS: String) : Boolean {
        val f = old == newS
        if (f) {
            showToast(R.string.setting_pwd_old_eq_new_toast)
        }
        return !f
    }

}
