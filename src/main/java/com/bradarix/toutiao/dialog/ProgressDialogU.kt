/*
 * Extension functions that keep one ProgressDialog per fragment in a weak map. The dialog is
 * created on the first showProgress, and it is removed and dismissed when the fragment's lifecycle
 * reaches ON_DESTROY. Every showProgress overload ends in the String version, which replaces the
 * cancel callback on each call. The Observable versions open the dialog on subscribe and link the
 * user's cancel to disposing the subscription; hideProgress also hides the dialog in doFinally.
 */
package com.bradarix.toutiao.dialog

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.support.v4.app.Fragment
import com.bradarix.applibs.framework.AppBaseFragment
import io.reactivex.Observable
import java.util.WeakHashMap

/**
 * Weak keys do not keep the fragment alive.
 */
private val pdCache = WeakHashMap<AppBaseFragment, ProgressDialog>()

fun AppBaseFragment.hideProgress() {
    // dismiss(), not cancel(): hiding does not run the callback passed to showProgress.
    pdCache.get(this)?.dialog?.dismiss()
}

fun AppBaseFragment.showProgress(msg: String?, cancel: () -> Unit = {}) {
    var pd: ProgressDialog? = pdCache.get(this)

    if (pd == null) {
        // If this is null, nothing is cached and the calls after it are skipped.
        pd = Fragment.instantiate(context, ProgressDialog::class.java.name) as ProgressDialog?
        if (pd != null) {
            pd.isCancelable = true
            pdCache.put(this, pd)
            lifecycle.addObserver(object : LifecycleObserver {

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    pdCache.remove(this@showProgress)?.dismiss()
                    this@showProgress.lifecycle.removeObserver(this)
                }
            })
        }
    }
    pd?.setMsg(msg)
    // Each call replaces the previous callback, so only the latest caller's cancel runs.
    pd?.onCancelListener = {
        cancel()
    }

    // If the dialog is already shown, this only calls dialog.show again.
    pd?.show(this.fragmentManager, "_progressDialog")
}

fun AppBaseFragment.showProgress(msg: Int, cancel: () -> Unit = {}) {
    this.showProgress(this.getString(msg), cancel)
}

fun AppBaseFragment.showProgress(cancel: () -> Unit = {}) {
    this.showProgress(null, cancel)
}

fun <T> Observable<T>.showProgress(fragment: AppBaseFragment, progressMsg: String? = null, onCancel: () -> Unit = {}) =
        this.doOnSubscribe { disposable -> fragment.showProgress(progressMsg) { disposable.dispose();onCancel() } }

/**
 * The context is read when the chain is built. If it is null, the dialog shows no message.
 */
fun <T> Observable<T>.showProgress(fragment: AppBaseFragment, progressMsgRes: Int, onCancel: () -> Unit = {}) =
        this.showProgress(fragment, fragment.context?.getString(progressMsgRes), onCancel)
/**
 * The user's cancel also disposes the chain down to here, so a request running below showProgress
 * is dropped with it.
 */
fun <T> Observable<T>.hideProgress(fragment: AppBaseFragment) =
        this.doOnSubscribe { d -> pdCache.get(fragment)?.apply { val cancel = onCancelListener; onCancelListener = { d.dispose(); cancel?.invoke() } } }
                .doFinally{fragment.hideProgress()}
