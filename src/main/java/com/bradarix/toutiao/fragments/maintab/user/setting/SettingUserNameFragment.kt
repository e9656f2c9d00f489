/*
 * Edits the user's name. Arguments supply a UserInfo that pre-fills the field. Each button click
 * takes the field's text, drops it if it is empty or unchanged, and sends it through
 * updateUserInfo with the current header image, sex and birthday. A progress indicator shows
 * during the request. On success the new name goes back to the caller in the results under "user".
 */
package com.bradarix.toutiao.fragments.maintab.user.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.addParams
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.checkNotEmpty
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.entity.user.UserInfo
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.handleRxRetrofitError1

class SettingUserNameFragment : AppBaseSubmitFragment() {

    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int = R.string.setting_name_title

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.fragment_setting_user_name, container, false)

    private lateinit var user: UserInfo

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before any click is handled, since checkNotUpdate and the request read user; if
        // "user" is missing from the arguments, the cast of null to UserInfo throws.
        user = arguments?.getSerializable("user") as UserInfo
        this.view!!.findViewById<EditText>(R.id.etSetName).setText(user.name)
        this.view!!.findViewById<Button>(R.id.btnSetSubmit).clicksNDBL(this)
                .map { this.view!!.findViewById<EditText>(R.id.etSetName).text.toString() }.filter {
                    this.checkNotEmpty(it) {}
                }.filter {
                    checkNotUpdate(it) {}
                }.subscribe {
                    // Keeps the submitted text, because inside the inner subscribe "it" is the
                    // server response.
                    val name = it
                    (this.createServices(UserServices::class.java)).addParams(it)
                            .showProgress(this)
                            .callNetData({ s, p -> s.updateUserInfo(p!!, user.headerImg, user.sex, user.birthday) })
                            .observeOnAndroidMain().hideProgress(this).subscribe({
                                // The name is changed only after success, so a failed request
                                // leaves user.name as it was and the next click compares against
                                // it.
                                user.name = name
                                getResults().putSerializable("user", user)
                                this.showToast(R.string.setting_name_ok_toast)
                                setSubmitOK()
                            }, {
                                handleRxRetrofitError1(it)
                            })
                }
    }

    /**
     * Returns true only when the name differs, letting the click through. For example, with
     * user.name "Amy", input "Amy" returns false and calls onNotUpdate.
     */
    private fun checkNotUpdate(name: String, onNotUpdate: () -> Unit): Boolean {
        val r = user.name == name
        if (r) onNotUpdate()
        return !r
    }
}
