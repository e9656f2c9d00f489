/*
 * Shows an invite screen whose layout, when clicked, shares a formatted invite message. The first
 * click fetches the invite through UserServices.getInviteInfo, caches it in invite, then shares
 * it. Later clicks share the cached value without a request. onViewCreated must run before shareM,
 * because it fills shareMsg.
 */
package com.bradarix.toutiao.fragments.maintab.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.handleRxRetrofitError1
import com.bradarix.toutiao.utils.share

class InviteFragment : AppBaseSubmitFragment() {

    /**
     * lateinit: reading it before onViewCreated, for example by calling shareM early, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shareMsg: String
    /**
     * Null until the first successful fetch, so a failed request leaves it null and the next click
     * fetches again. Because it is public, a value set from outside skips the fetch.
     */
    var invite: UserServices.Invite? = null
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int = R.string.mine_invite


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_invite, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        shareMsg = getString(R.string.invite_share_msg)
        val layout = getView()!!.findViewById<LinearLayout>(R.id.layoutInvite)
        layout.clicksNDBL(this).subscribe {
            // Load the invite info once, then reuse it for later shares
            if (invite == null) {
                this.createServices(UserServices::class.java).showProgress(this)
                        .callNetData { it.getInviteInfo() }
                        .observeOnAndroidMain()
                        .hideProgress(this)
                        .subscribe({
                            invite = it
                            shareM(it)
                        }) {
                            handleRxRetrofitError1(it)
                        }
            } else {
                shareM(invite!!)
            }
        }

    }

    internal fun shareM(invite: UserServices.Invite) {
        // The format specifiers in the resource are filled in order, code first and then
        // download_url; a resource with a third specifier would make String.format throw
        // MissingFormatArgumentException.
        val msg = String.format(shareMsg, invite.code, invite.download_url)
        this.share(msg)
    }

}
