/*
 * Lets the user submit a recommend code for the account passed in under the "user" argument. Each
 * tap on the submit button is turned into the code field's text and filtered through
 * checkNotEmpty. The code is then sent through UserServices while progress is shown. On success,
 * the user is marked as having a master, stored back into the results bundle, and the submit is
 * reported done.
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

class SettingAccountRecommendCodeFragment : AppBaseSubmitFragment() {

    private lateinit var user: UserInfo

    override fun getTitleResOnRunOnlyOneFragmentActivity() = R.string.setting_rcode_title

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_setting_account_recomment_code, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws when no "user" entry is present, so the caller must supply a
        // serializable UserInfo under that key.
        user = arguments?.getSerializable("user") as UserInfo

        val btnSubmit = getView()!!.findViewById<Button>(R.id.btnSetSubmit)
        btnSubmit.clicksNDBL(this)
            .map {
                val etCode = getView()!!.findViewById<EditText>(R.id.etSetRCode)
                etCode.text.toString()
            }
            .filter {
                // Only text that passes checkNotEmpty reaches the network call; the lambda reports
                // whether the code field currently has focus.
                this.checkNotEmpty(it, R.string.setting_rcode_h) {
                    val etCode = getView()!!.findViewById<EditText>(R.id.etSetRCode)
                    etCode.hasFocus()
                }
            }
            .subscribe { rCode ->
                val userServices = createServices(UserServices::class.java).showProgress(this)
                userServices.callNetData { it.setRecommendCode(rCode) }.observeOnAndroidMain().hideProgress(this)
                    .subscribe({
                        // This changes the same instance read in onViewCreated, and getResults
                        // then carries it back, so the caller receives the updated user.
                        user.isHasMaster = true
                        getResults().putSerializable("user", user)
                        showToast(R.string.setting_rcode_ok_toast)
                        setSubmitOK()
                    }) { error: Throwable ->
                        handleRxRetrofitError1(error)
                    }
            }
    }

}
