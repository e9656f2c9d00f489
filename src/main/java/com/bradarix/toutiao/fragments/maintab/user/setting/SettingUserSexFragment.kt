/*
 * Lets the user choose one of three sex values for a UserInfo passed in the fragment arguments,
 * then sends the change to the server. onViewCreated reads the "user" argument, registers three
 * radio buttons with a RadioGroupU and checks the one that matches user.sex. It also makes each
 * surrounding row check its button when tapped. On submit, rb2Sex turns the selection into 0, 1 or
 * 2; an unchanged value sends no request, while a changed one calls updateUserInfo and, on
 * success, writes the value back into the user and returns it under "user".
 */
package com.bradarix.toutiao.fragments.maintab.user.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.addParams
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.entity.user.UserInfo
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.RadioGroupU
import com.bradarix.toutiao.utils.handleRxRetrofitError1

class SettingUserSexFragment : AppBaseSubmitFragment() {

    override fun getTitleResOnRunOnlyOneFragmentActivity() = R.string.setting_account_sex_title

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater?.inflate(R.layout.fragment_setting_user_sex, container, false)

    /**
     * Set in onViewCreated; reading it before that throws.
     */
    lateinit var user: UserInfo
    private val rgb = RadioGroupU()

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the "user" argument is missing, because null cannot be cast to the
        // non-null UserInfo.
        user = arguments?.getSerializable("user") as UserInfo
        rgb.addRadioButton(getView()!!.findViewById(R.id.rbSetSex0))
            .addRadioButton(getView()!!.findViewById(R.id.rbSetSex1))
            .addRadioButton(getView()!!.findViewById(R.id.rbSetSex2))
        // A sex outside 0–2 leaves all three buttons unchecked here.
        when (user.sex) {
            0 -> getView()!!.findViewById<RadioButton>(R.id.rbSetSex0).isChecked = true
            1 -> getView()!!.findViewById<RadioButton>(R.id.rbSetSex1).isChecked = true
            2 -> getView()!!.findViewById<RadioButton>(R.id.rbSetSex2).isChecked = true
        }
        // Tapping anywhere in a row checks its radio button, so the whole row works as the tap
        // target.
        getView()!!.findViewById<LinearLayout>(R.id.layoutSetSex0).clicksNDBL(this)
            .subscribe {
                getView()!!.findViewById<RadioButton>(R.id.rbSetSex0).isChecked = true
            }
        getView()!!.findViewById<LinearLayout>(R.id.layoutSetSex1).clicksNDBL(this)
            .subscribe {
                getView()!!.findViewById<RadioButton>(R.id.rbSetSex1).isChecked = true
            }
        getView()!!.findViewById<LinearLayout>(R.id.layoutSetSex2).clicksNDBL(this)
            .subscribe {
                getView()!!.findViewById<RadioButton>(R.id.rbSetSex2).isChecked = true
            }
        getView()!!.findViewById<Button>(R.id.btnSetSubmit)
            .clicksNDBL(this)
            .map { rb2Sex() }
            .subscribe() { sex ->
                // No request when the selection is unchanged
                if (sex != null && sex == user.sex) setSubmit(false, true)
                else
                    (createServices(UserServices::class.java).addParams(sex)
                        .showProgress(this)).callNetData { s, p ->
                        s.updateUserInfo(user.name, user.headerImg, sex!!, user.birthday)
                    }.observeOnAndroidMain().hideProgress(this).subscribe({
                        // The local user changes only after the server succeeds, and it goes into
                        // the results under the same key it was read from.
                        user.sex = sex!!
                        getResults().putSerializable("user", user)
                        showToast(R.string.setting_name_ok_toast)
                        setSubmitOK()
                    }, {
                        // On failure user.sex is left as it was, so a second submit sends the same
                        // request again.
                        handleRxRetrofitError1(it) { }
                    })
            }
    }

    /**
     * Compares the selected button with each looked-up view. rbSetSex1 gives 1 and rbSetSex2 gives
     * 2; any other case falls to 0. For example, tapping layoutSetSex2 checks rbSetSex2, so submit
     * maps to 2.
     */
    fun rb2Sex() = when {
        rgb.selectRadioButton == getView()!!.findViewById<RadioButton>(R.id.rbSetSex1) -> 1
        rgb.selectRadioButton == getView()!!.findViewById<RadioButton>(R.id.rbSetSex2) -> 2
        else -> 0
    }
}
