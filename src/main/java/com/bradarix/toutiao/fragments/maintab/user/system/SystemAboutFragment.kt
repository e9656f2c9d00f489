/*
 * Builds the about screen. It reads the app version name and uses a string resource when that name
 * is empty. It adds a "v" prefix and shows the result in the version text. Tapping the agreement
 * text opens SystemUserAgreementFragment.
 */
package com.bradarix.toutiao.fragments.maintab.user.system

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.belmemex.toutiao.R

import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.framework.startFragment
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.getAppVersionName

class SystemAboutFragment : AppBaseSubmitFragment() {

    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return R.string.about_title
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_system_about, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var versionName = getAppVersionName(context)
        if (TextUtils.isEmpty(versionName)){
            versionName = getString(R.string.about_version)
        }
        // The match ignores case, so "V1.2" stays unchanged while "1.2" becomes "v1.2".
        if (!versionName.startsWith("v", true)) versionName = "v${versionName}"

        // getView() is non-null here because onViewCreated runs after onCreateView returns the
        // inflated layout.
        getView()!!.findViewById<TextView>(R.id.tvAboutVersion).text = versionName

        getView()!!.findViewById<TextView>(R.id.tvAboutAgreement).clicksNDBL(this)
            .subscribe {
                startFragment(SystemUserAgreementFragment::class.java)
            }
    }

}
