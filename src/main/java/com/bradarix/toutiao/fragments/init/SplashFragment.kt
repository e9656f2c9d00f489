/*
 * Shows a splash screen that runs two tasks at once and signals the host when both are done. The
 * update check starts when the view is created. The logo animation starts 100 ms after onStart.
 * Each task posts its own message code to the Handler, and the Handler calls onSplashEnd. If the
 * check fails, a dialog offers to retry or quit. If a forced update is accepted, the activity is
 * closed instead.
 */
package com.bradarix.toutiao.fragments.init

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.toutiao.httpapis.SystemService
import com.bradarix.toutiao.utils.checkNoNewVersion
import com.bradarix.toutiao.utils.showCheckUpdate

class SplashFragment : AppBaseFragment() {

    /**
     * Set only by the Handler callback and never reset, so once true it stays true.
     */
    var isAnimEnd = false

    var isUpdateChecked = false

    var onSplashEnd: OnSplashEnd? = null

    // Message 0: splash animation finished; message 1: update check passed.
    // The splash ends once both have arrived.
    val handle = Handler(Handler.Callback {
        if (it.what == 0) {
            isAnimEnd = true
        } else if (it.what == 1) {
            isUpdateChecked = true
        }
        // The two messages can arrive in either order, and the callback is checked again after
        // each one.
        if (isAnimEnd && isUpdateChecked) onSplashEnd?.onSplashEnd()
        true
    })

    interface OnSplashEnd {
        fun onSplashEnd()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkAppUpdate()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // This runnable carries no message code, so it never changes either flag.
        handle.postDelayed({
            // dy is the group's height minus the logo's height. For example, with a 1000 px group
            // and a 200 px logo, dy is 800 and the target Y is 800 / 2 - 50 = 350. That places the
            // logo's top edge 50 px above where it would sit if centred.
            val dy = view.findViewById<RelativeLayout>(R.id.layoutSplashGroup).measuredHeight.toFloat() -
                    view.findViewById<ImageView>(R.id.ivSplashLogo).measuredHeight.toFloat()
            val sa = ObjectAnimator.ofFloat(view.findViewById<ImageView>(R.id.ivSplashLogo), "Y", view.findViewById<ImageView>(R.id.ivSplashLogo).y,
                    (dy / 2 - 50))
            // The slide takes 800 ms, and the fade only starts when the slide has ended.
            sa.duration = 800L
            sa.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The view is gone once the splash was left while the logo moved.
                    view?.findViewById<RelativeLayout>(R.id.layoutSplashGroup)?.animate()?.alpha(0f)?.setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {

                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            view?.findViewById<ImageView>(R.id.ivSplashLogo)?.visibility = View.GONE
                            view?.findViewById<ProgressBar>(R.id.pbSplashLoading)?.visibility = View.VISIBLE
                            // Message 0 is sent only after the fade finishes, so the progress bar
                            // stays visible while the update check may still be running.
                            handle.sendEmptyMessage(0)
                        }

                        override fun onAnimationCancel(animation: Animator?) {

                        }

                        override fun onAnimationStart(animation: Animator?) {

                        }

                    })
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }
            })
            sa.start()
        }, 100L)
    }

    override fun onDestroy() {
        // Clearing the host listener means a late message can no longer reach a destroyed host.
        onSplashEnd = null
        handle.removeMessages(0)
        super.onDestroy()
    }

    fun checkAppUpdate() {
        (this.createServices(SystemService::class.java)).callNetData {
            it.checkUpdate()
        }.observeOnAndroidMain().subscribe({
            if (checkNoNewVersion(it)) {
                // When there is no newer version, the check passes straight away without showing a
                // dialog.
                handle.sendEmptyMessage(1)
            } else {
                showCheckUpdate(this, it) { isSelectUpdate, isForceUpdate, dId ->
                    if (isForceUpdate) {
                        if (isSelectUpdate) activity.finish()
                    } else {
                        // With an optional update, every choice lets the splash continue.
                        handle.sendEmptyMessage(1)
                    }
                }
            }
        }, {
            // Any network or parsing error ends up here. Reload runs the whole check again, so a
            // new dialog appears on each failure.
            with(AlertDialog.Builder(context)) {
                setTitle(R.string.splash_tip)
                setMessage(this@SplashFragment.context.getString(R.string.splash_tip_msg))
                setPositiveButton(R.string.splash_tip_reload_btn) { _, _ ->
                    checkAppUpdate()
                }
                setNegativeButton(R.string.splash_tip_cancel_btn) { _, _ ->
                    activity.finish()
                }
                show()
            }
        })
    }

}
