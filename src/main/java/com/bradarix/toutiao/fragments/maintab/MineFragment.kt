/*
 * Runs the profile tab. The top area switches between a logged-out layout, a loading layout and a
 * profile layout, and below it sit entries that open other screens or run app-wide actions.
 * onViewCreated binds the three top layouts and then wires the click handlers. onResume,
 * onHiddenChanged, setUserVisibleHint and onActivityResult all call loadUserInfo, which fetches
 * the user, fills the header views on the main thread and calls clearState. clearState uses the
 * login state, isFirstLoading and isLoading to pick which top layout is shown. Entries that need
 * an account go through checkLoginForGoFun, which opens LoginFragment for a result when logged
 * out.
 */
package com.bradarix.toutiao.fragments.maintab

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.applibs.framework.startFragment
import com.bradarix.applibs.framework.startFragmentForResult
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.isLogined
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.toutiao.fragments.MainTabBaseFragment
import com.bradarix.toutiao.fragments.maintab.user.IncomeFragment
import com.bradarix.toutiao.fragments.maintab.user.InviteFragment
import com.bradarix.toutiao.fragments.maintab.user.LoginFragment
import com.bradarix.toutiao.fragments.maintab.user.ProblemFeedbackFragment
import com.bradarix.toutiao.fragments.maintab.user.SettingFragment
import com.bradarix.toutiao.fragments.maintab.user.mall.MallOrderFragment
import com.bradarix.toutiao.fragments.maintab.user.mall.MallWithdrawalsZFBFragment
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.checkLoginTimeOut
import com.bradarix.toutiao.utils.checkSystemUpdate
import com.bradarix.toutiao.utils.clearSystemCache
import com.bradarix.toutiao.utils.goAppStoreScore
import com.bradarix.toutiao.utils.goSystemAbout
import com.bradarix.toutiao.utils.goUserAgreement
import com.bumptech.glide.Glide
import kotlin.math.abs

class MineFragment : MainTabBaseFragment() {

    /**
     * The three top layouts are assigned in onViewCreated, so clearState and regFuns must not run
     * before it.
     */
    private lateinit var llNoLogin: ViewGroup
    private lateinit var llLoading: ViewGroup
    private lateinit var llLogined: ViewGroup
    /**
     * Prevents overlapping requests: loadUserInfo starts a fetch only while this is false, and
     * each completion path sets it back to false.
     */
    private var isLoading = false

    /**
     * The loading layout appears only while this is true, which means until the first successful
     * fetch after login. Later refreshes keep the profile layout visible. Logging out sets it back
     * to true.
     */
    private var isFirstLoading = true

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return layoutInflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The offset is turned into a fraction of the scroll range. For example, verticalOffset
        // -150 with totalScrollRange 300 gives 0.5.
        requireView().findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            //垂直方向偏移量(相对于原始位置)
            val offsetProgress = abs(verticalOffset).toDouble() / appBarLayout.totalScrollRange
        })
        requireView().findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
        llNoLogin = view!!.findViewById(R.id.l_mine_top_layout_no_login)
        llLoading = view!!.findViewById(R.id.l_mine_top_layout_loading)
        llLogined = view!!.findViewById(R.id.l_mine_top_layout_has_data)

        // Must follow the three assignments above, because the first handler subscribes to clicks
        // on llNoLogin.
        regFuns()
    }

    /**
     * Exactly one of the three top layouts is visible; login state decides, and isFirstLoading
     * with isLoading selects the loading layout.
     */
    private fun clearState() {
        if (isLogined()) {
            // For example, while logged in and before the first fetch returns, both flags are true
            // and the loading layout shows. After that fetch succeeds, isFirstLoading is false, so
            // a later refresh with isLoading true still shows the profile layout.
            if (isFirstLoading && isLoading) {
                llNoLogin.visibility = View.GONE
                llLoading.visibility = View.VISIBLE
                llLogined.visibility = View.GONE
            } else {
                llNoLogin.visibility = View.GONE
                llLoading.visibility = View.GONE
                llLogined.visibility = View.VISIBLE
            }
        } else {
            llNoLogin.visibility = View.VISIBLE
            llLoading.visibility = View.GONE
            llLogined.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Several of these visibility callbacks can fire close together. The isLoading check in
        // loadUserInfo collapses them into one request.
        loadUserInfo()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            loadUserInfo()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            loadUserInfo()
        }
    }

    /**
     * Used for the login screen. Code 200 is used for the login-gated screens opened by
     * checkLoginAndGoFun.
     */
    private val requestCodeLogin = 400

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK from the login screen or from any screen opened with code 200 reloads the
        // header. Other codes and cancelled results are ignored.
        if (requestCode == requestCodeLogin && resultCode == Activity.RESULT_OK) {
            loadUserInfo()
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            loadUserInfo()
        }
    }

    private fun goLogin() {
        startFragmentForResult(requestCodeLogin, LoginFragment::class.java)
    }


    /**
     * When logged out, the requested action is dropped and only the login screen opens. A
     * successful login reloads user info but does not re-run the action.
     */
    private fun checkLoginForGoFun(call: () -> Unit) {
        if (isLogined()) {
            call()
        } else {
            goLogin()
        }
    }


    /**
     * The lambda only names the screen class. It is opened for a result with code 200, so
     * returning with RESULT_OK refreshes the header.
     */
    private fun checkLoginAndGoFun(call: () -> Class<out AppBaseFragment>) {
        checkLoginForGoFun {
            startFragmentForResult(200, call())
        }
    }

    /**
     * The gift entry checks login but opens its screen without a result, so returning from it does
     * not reload user info. The cache, update, score, agreement, about and feedback entries run
     * without any login check.
     */
    fun regFuns() {
        llNoLogin.clicksNDBL(this)
                .subscribe {
                    goLogin()
                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_gift).clicksNDBL(this)
                .subscribe {
                    checkLoginForGoFun {
                        startFragment(MallWithdrawalsZFBFragment::class.java)
                    }

                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_order).clicksNDBL(this)
                .subscribe {
                    checkLoginAndGoFun {
                        MallOrderFragment::class.java
                    }
                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_invite).clicksNDBL(this)
                .subscribe {
                    checkLoginAndGoFun {
                        InviteFragment::class.java
                    }
                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_inconme).clicksNDBL(this)
                .subscribe {
                    checkLoginAndGoFun {
                        IncomeFragment::class.java
                    }
                }
        requireView().findViewById<LinearLayout>(R.id.l_mine_top_layout_setting).clicksNDBL(this)
                .subscribe {
                    checkLoginAndGoFun {
                        SettingFragment::class.java
                    }
                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_fun_clear).clicksNDBL(this)
                .subscribe {
                    clearSystemCache()
                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_fun_update).clicksNDBL(this)
                .subscribe {
                    checkSystemUpdate()
                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_fun_score).clicksNDBL(this)
                .subscribe {
                    goAppStoreScore()
                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_fun_agreement).clicksNDBL(this)
                .subscribe {
                    goUserAgreement()
                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_fun_about).clicksNDBL(this)
                .subscribe {
                    goSystemAbout()
                }
        requireView().findViewById<LinearLayout>(R.id.f_mine_layout_fun_feedback).clicksNDBL(this)
                .subscribe {
                    startFragment(ProblemFeedbackFragment::class.java)
                }


    }

    /**
     * The isAdded check skips the work when the fragment is not attached.
     */
    private fun loadUserInfo() {
        if (isAdded) {
            if (isLogined()) {
                if (!isLoading) {
                    isLoading = true
                    clearState()
                    // isLoading is set before clearState so that a first load shows the loading
                    // layout while the request runs.
                    createServices(UserServices::class.java)
                            .callNetData {
                                it.getUser()
                            }
                            .observeOnAndroidMain()
                            .doFinally {
                                // This covers any path that skips the callbacks below. The
                                // callbacks also set isLoading to false themselves, so that the
                                // clearState they call already sees false.
                                isLoading = false
                            }
                            .subscribe({
                                Glide.with(this).load(it.headerImg).crossFade().into(requireView().findViewById<ImageView>(R.id.l_mine_top_iv_header))
                                requireView().findViewById<TextView>(R.id.l_mine_top_tv_name).text = it.name
                                requireView().findViewById<TextView>(R.id.l_mine_top_tv_des).text = ""
                                requireView().findViewById<TextView>(R.id.tvIncomeToday).text = it.incomeToday.toString()
                                requireView().findViewById<TextView>(R.id.tvIncomeTotal).text = it.incomeTotal.toString()
                                requireView().findViewById<TextView>(R.id.tvIncomeSurplus).text = it.incomeSurplus.toString()
                                isLoading = false
                                // Only the first success after login clears this flag. From then
                                // on, refreshes leave the profile layout on screen.
                                if (isFirstLoading) {
                                    isFirstLoading = false
                                }
                                clearState()
                            }, {
                                isLoading = false
                                // clearState runs after checkLoginTimeOut, so it reads the login
                                // state as it stands after that call.
                                checkLoginTimeOut(it)
                                clearState()
                            })
                }
            } else {
                // When logged out, both flags are reset. The next login then starts with the
                // loading layout, and clearState shows the logged-out layout.
                isLoading = false
                isFirstLoading = true
                clearState()
            }
        }
    }

}
