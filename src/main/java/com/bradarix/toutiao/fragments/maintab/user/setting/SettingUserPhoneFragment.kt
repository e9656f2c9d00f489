/*
 * A two-step screen for changing the account's phone number. The first panel shows the stored
 * phone, read-only, and asks for a check code sent to it. The first submit only checks that both
 * fields are filled before the view moves to the second panel, which requests a code for the new
 * number. The final submit sends the first code, the new number and the new code together through
 * updateUserPhone. The flag isSec records which panel is active; each handler and the back handler
 * set it before calling clearState, because clearState reads it to decide the direction of the
 * slide.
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
import com.bradarix.applibs.utils.setAnimationEndListener
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.entity.user.UserInfo
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.handleRxRetrofitError1
import java.lang.ref.WeakReference

/**
 * Shown as a single-fragment screen whose title comes from the override below; on success it hands
 * the edited UserInfo back through the submit results.
 */
class SettingUserPhoneFragment : AppBaseSubmitFragment() {
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return R.string.setting_account_phone_title
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_setting_user_phone_, container, false)
    }

    /**
     * Set from the "user" argument in onViewCreated; it must be a serialized UserInfo, or the cast
     * there fails before any view is wired.
     */
    private lateinit var user: UserInfo

    /**
     * False while the first panel (current phone) is active, true while the second panel (new
     * phone) is active.
     */
    private var isSec = false

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        user = arguments?.getSerializable("user") as UserInfo
        // Each time the view is created it starts again at the first panel, with no slide
        // animation.
        isSec = false
        clearState(false)
        this.view!!.findViewById<EditText>(R.id.etPhoneNo).setText(user.phone)
        // The old number cannot be edited, so the first code request and step always use the
        // stored phone.
        this.view!!.findViewById<EditText>(R.id.etPhoneNo).isEnabled = false

        //先输入手机号，填写验证码，之后
        this.view!!.findViewById<TextView>(R.id.btnGetPhoneCheckCodeF).clicksNDBL(this)
                .map { this.view!!.findViewById<EditText>(R.id.etPhoneNo).text.toString() }
                .filterForCheckTextViewTextNotNull(this, this.view!!.findViewById<EditText>(R.id.etPhoneNo))
                .subscribe { params ->
                    this.createServices(UserServices::class.java).showProgress(this).callNetData { it.getPhoneCheckCode(params) }.observeOnAndroidMain().hideProgress(this).subscribe({
                        // The countdown starts only after the server accepts the request, so a
                        // failed request leaves the button usable at once.
                        showToast(R.string.user_login_phone_get_ok_toast)
                        startCountDownTimer(this.view!!.findViewById<TextView>(R.id.btnGetPhoneCheckCodeF))
                    }, { error ->
                        handleRxRetrofitError1(error)
                    })
                }

        this.view!!.findViewById<Button>(R.id.btnSetSubmitF).clicksNDBL(this)
                .map {
                    arrayOf(this.view!!.findViewById<EditText>(R.id.etPhoneNo).text.toString(),
                            this.view!!.findViewById<EditText>(R.id.etCheckCode).text.toString())
                }
                .filterForCheckTextViewTextNotNull(this, this.view!!.findViewById<EditText>(R.id.etPhoneNo))
                .filterForCheckTextViewTextNotNull(this, this.view!!.findViewById<EditText>(R.id.etCheckCode))
                .subscribe {
                    // No network call happens here; the first code is checked only when it is sent
                    // with the final update.
                    isSec = true
                    // Called after isSec becomes true, so clearState slides forward to the
                    // new-phone panel.
                    clearState(true)
                }

        // Same flow as the first code button, but it reads the new number and counts down on its
        // own button.
        this.view!!.findViewById<TextView>(R.id.btnGetPhoneCheckCodeNew).clicksNDBL(this)
                .map { this.view!!.findViewById<EditText>(R.id.etPhoneNoNew).text.toString() }
                .filterForCheckTextViewTextNotNull(this, this.view!!.findViewById<EditText>(R.id.etPhoneNoNew))
                .subscribe { params ->
                    this.createServices(UserServices::class.java).showProgress(this).callNetData { it.getPhoneCheckCode(params) }.observeOnAndroidMain().hideProgress(this).subscribe({
                        showToast(R.string.user_login_phone_get_ok_toast)
                        startCountDownTimer(this.view!!.findViewById<TextView>(R.id.btnGetPhoneCheckCodeNew))
                    }, { error ->
                        handleRxRetrofitError1(error)
                    })
                }

        this.view!!.findViewById<Button>(R.id.btnSetSubmitNew).clicksNDBL(this)
                .map {
                    // Index 0 (old phone) is gathered but only indices 1 to 3 are sent: first
                    // code, new phone, new code.
                    arrayOf(this.view!!.findViewById<EditText>(R.id.etPhoneNo).text.toString(),
                            this.view!!.findViewById<EditText>(R.id.etCheckCode).text.toString(),
                            this.view!!.findViewById<EditText>(R.id.etPhoneNoNew).text.toString(),
                            this.view!!.findViewById<EditText>(R.id.etCheckCodeNew).text.toString()
                    )
                }
                .filterForCheckTextViewTextNotNull(this, this.view!!.findViewById<EditText>(R.id.etPhoneNoNew))
                .filterForCheckTextViewTextNotNull(this, this.view!!.findViewById<EditText>(R.id.etCheckCodeNew))
                .subscribe { params ->
                    this.createServices(UserServices::class.java).showProgress(this).callNetData { it.updateUserPhone(params[1], params[2], params[3]) }.observeOnAndroidMain().hideProgress(this).subscribe({

                        // The local copy is updated only after the server accepts the change, so a
                        // failed call leaves the returned user unchanged.
                        user.phone = params[2]
                        // The edited user is stored under the same "user" key it was read from,
                        // before setSubmitOK ends the submit.
                        getResults().putSerializable("user", user)
                        showToast(R.string.setting_phone_ok_toast)
                        setSubmitOK()

                    }, { error ->
                        handleRxRetrofitError1(error)
                    })
                }
    }

    /**
     * Runs a 60 s countdown at 1 s ticks on the given button, keeping it disabled until the
     * countdown finishes.
     */
    fun startCountDownTimer(tv: TextView) {
        //倒计时
        val timer = object : CountDownTimer(60000, 1000) {
            // The button is held weakly, so once the view is gone the ticks and the finish do
            // nothing instead of touching a dead view.
            private val weakTextView = WeakReference(tv)
            override fun onFinish() {
                weakTextView.get()?.let {
                    it.isEnabled = true
                    it.text = it.context.getString(R.string.user_login_phone_get)
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                weakTextView.get()?.let {
                    it.isEnabled = false
                    // Shows the whole seconds left, rounded down; for example, 59400 ms left shows
                    // 59.
                    it.text = it.context.getString(R.string.user_login_phone_get_ed, millisUntilFinished / 1000)
                }
            }
        }
        timer.start()
    }

    /**
     * Returns true only when back was used to leave the second panel. On the first panel isSec is
     * false, so false is returned and back handling stays with the host.
     */
    override fun onBackPressedRunOnlyOneFragmentActivity(): Boolean {
        return if (isSec) {
            isSec = false
            clearState(true)
            true
        } else {
            isSec
        }
    }

    /**
     * Shows the panel that isSec selects, either at once or with a 500 ms horizontal slide between
     * the two panels.
     */
    private fun clearState(isUsedAnim: Boolean) {
        if (isUsedAnim) {
            // tx is the negative measured width of the first layout, so the slide covers one full
            // panel; with a width of 1080, tx is -1080 and txInverse is 1080. Before layout the
            // width is 0 and nothing would move.
            val tx = 0f - this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).measuredWidth
            val txInverse = kotlin.math.abs(tx)
            // Any running slide is cancelled first, so the new slide starts from the positions set
            // below rather than from mid-animation.
            this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).animate().cancel()
            this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).animate().cancel()
            this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).visibility = View.VISIBLE
            // Both panels must be visible while they slide, because each is seen for part of the
            // move.
            this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).visibility = View.VISIBLE
            // Forward: the first panel goes from 0 to tx (off to the left), while the second comes
            // in from txInverse to 0. Both move by the same tx, so they stay side by side.
            if (isSec) {
                this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).translationX = 0f
                this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).translationX = txInverse

                this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst)
                        .animate()
                        .translationXBy(tx)
                        .setDuration(500)
                        .start()
                this.view!!.findViewById<View>(R.id.layoutSetPhoneSec)
                        .animate()
                        .translationXBy(tx)
                        .setDuration(500)
                        .setAnimationEndListener {
                            // After the slide the translations are reset and the first panel is
                            // hidden. The second panel then rests at its laid-out place, with no
                            // offset left over.
                            this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).translationX = 0f
                            this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).translationX = 0f
                            this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).visibility = View.GONE
                        }
                        .start()
            } else {
                // Backward: the reverse of the forward slide. The first panel comes back from tx
                // to 0 while the second leaves from 0 to txInverse.
                this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).translationX = tx
                this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).translationX = 0f

                this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst)
                        .animate()
                        .translationXBy(txInverse)
                        .setDuration(500)
                        .start()
                this.view!!.findViewById<View>(R.id.layoutSetPhoneSec)
                        .animate()
                        .translationXBy(txInverse)
                        .setDuration(500)
                        .setAnimationEndListener {
                            this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).translationX = 0f
                            this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).translationX = 0f
                            // Hiding the second panel at the end leaves only the first panel
                            // visible, which is the state that the non-animated branch gives for
                            // isSec false.
                            this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).visibility = View.GONE
                        }
                        .start()
            }
        } else {
            this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).animate().cancel()
            this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).animate().cancel()
            // Without animation, the translations are cleared so that a slide cut short cannot
            // leave a panel offset; only visibility then selects the panel.
            this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).translationX = 0f
            this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).translationX = 0f
            if (isSec) {
                this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).visibility = View.GONE
                this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).visibility = View.VISIBLE
            } else {
                this.view!!.findViewById<View>(R.id.layoutSetPhoneFirst).visibility = View.VISIBLE
                this.view!!.findViewById<View>(R.id.layoutSetPhoneSec).visibility = View.GONE
            }
        }

    }

}
