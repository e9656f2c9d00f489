/*
 * Extension helpers for Android screens cover toasts, toolbar setup, permission checks, empty-text
 * validation and RxJava chains for clicks and network calls. Every toast overload ends in
 * Context.showToast(String), which reuses one shared Toast. The Rx helpers are meant to chain in
 * order: createServices turns items into a service from `retrofit`, addParams pairs that service
 * with a parameter, callNetData moves to the io scheduler and flatMaps the call, and
 * observeOnAndroidMain brings results back to the main thread. The text checks show a field's hint
 * as the toast and can gate a stream through filter.
 */
package com.bradarix.applibs.utils

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.content.pm.PackageManager
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.bradarix.applibs.framework.AppBaseFragment
import com.jakewharton.rxbinding2.view.clicks
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindToLifecycle
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * One Toast is shared by all callers and built from the application context, so later messages
 * reuse it by replacing its text and calling show again.
 */
private var toast: Toast? = null
fun Context.showToast(msg: String) {
    if (toast == null)
        toast = Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT)
    toast?.setText(msg)
    toast?.show()

}

fun Context.showToast(@StringRes msg: Int) {
    showToast(getString(msg))
}

fun Context.showToast(@StringRes msg: Int, vararg formatArgs: Any) {
    showToast(getString(msg, *formatArgs))
}


fun Fragment.showToast(msg: String) {
    context.showToast(msg)
}

fun Fragment.showToast(@StringRes msg: Int) {
    context.showToast(msg)
}

fun Fragment.showToast(@StringRes msg: Int, vararg formatArgs: Any) {
    context.showToast(context.getString(msg, *formatArgs))
}

fun Fragment.setAB(toolbar: Toolbar, isBackEnabled: Boolean = false) {
    setAB(this, activity, toolbar, isBackEnabled)
}

/**
 * Only an AppCompatActivity host gets the toolbar and up-button setting; any other Activity is
 * left unchanged.
 */
fun setAB(fragment: Fragment, activity: Activity, toolbar: Toolbar, isBackEnabled: Boolean) {
    if (activity is AppCompatActivity) {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(isBackEnabled)
    }
}

fun Fragment.checkPermission(permission: String): Boolean {
    return context.checkPermission(permission)
}

fun Context.checkPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}


/**
 * If the fragment has no context, the message resolves to null, so no toast appears and only
 * onIsNull runs.
 */
fun AppBaseFragment.checkNotEmpty(str: String?, @StringRes onIsNullTipMsgRes: Int, onIsNull: () -> Unit = {}): Boolean {
    return checkNotEmpty(str, context?.getString(onIsNullTipMsgRes), onIsNull)
}

/**
 * Returns true for a non-empty str. For a null or empty str it shows the tip when that is
 * non-empty, runs onIsNull and returns false; for example, str = "" with a null tip returns false
 * and only runs the callback.
 */
fun AppBaseFragment.checkNotEmpty(str: String?, onIsNullTipMsg: String?, onIsNull: () -> Unit = {}): Boolean {
    val flag = TextUtils.isEmpty(str)

    if (flag) {
        if (!TextUtils.isEmpty(onIsNullTipMsg))
            showToast(onIsNullTipMsg!!)
        onIsNull()
    }

    return !flag
}

fun AppBaseFragment.checkNotEmpty(str: String?, onIsNull: () -> Unit = {}) =
        checkNotEmpty(str, null, onIsNull)


/**
 * The field's hint serves as the error message, and focus moves to the empty field.
 */
fun AppBaseFragment.checkNotEmptyForTextView(checkTV: TextView): Boolean {
    return checkNotEmpty(checkTV.text.toString(), checkTV.hint?.toString()) {
        checkTV.requestFocus()
    }
}


// Click events, letting through at most one per 400 ms
fun View.noDoubleClicks(): Observable<Unit> {
    return clicks()
            .throttleFirst(400, TimeUnit.MILLISECONDS)
            .subscribeOn(AndroidSchedulers.mainThread())
}

/**
 * The click stream is disposed when owner reaches ON_DESTROY.
 */
fun View.clicksNDBL(owner: LifecycleOwner): Observable<Unit> {
    return noDoubleClicks().bindUntilEvent(owner, Lifecycle.Event.ON_DESTROY)
}

/**
 * Each upstream item is discarded, and retrofit.create runs once per item.
 */
fun <T, S> Observable<T>.createServices(sCls: Class<S>): Observable<S> {
    return map { retrofit.create(sCls) }
}

/**
 * The service is created right away when this is called, not at subscription, because
 * Observable.just takes an already built value.
 */
fun <S> AppBaseFragment.createServices(sCls: Class<S>): Observable<S> {
    return Observable.just(retrofit.create(sCls))
            .bindToLifecycle(this)
}

fun <S, P> Observable<S>.addParams(p: P?): Observable<CallNet<S, P?>> {
    return this.map {
        CallNet(it, p)
    }
}

/**
 * Because of observeOn(io), the call lambda runs on an io thread, and results stay off the main
 * thread unless observeOnAndroidMain follows.
 */
fun <S, P, R> Observable<CallNet<S, P?>>.callNetData(call: (S, P?) -> Observable<R>): Observable<R> {
    return this
            .observeOn(Schedulers.io())
            .flatMap { t ->
                call(t.s, t.p)
            }
}

fun <S, R> Observable<S>.callNetData(call: (S) -> Observable<R>): Observable<R> {
    return this
            .observeOn(Schedulers.io())
            .flatMap { t ->
                call(t)
            }
}


/**
 * Each item runs the check again, so a toast and a focus request can fire every time an item is
 * dropped.
 */
fun <T> Observable<T>.filterForCheckTextViewTextNotNull(fragment: AppBaseFragment, checkTV: TextView) = this.filter {
    fragment.checkNotEmptyForTextView(checkTV)
}

fun <T> Observable<T>.filterOrElse(predicate: Predicate<T>, onRejected: () -> Unit): Observable<T> {
    return this
            .filter {
                // A false result both drops the item and fires onRejected, once per rejected item.
                predicate.test(it)
                        .apply {
                            if (!this) {
                                onRejected()
                            }
                        }
            }
}


fun <T> Observable<T>.observeOnAndroidMain(): Observable<T> = this.observeOn(AndroidSchedulers.mainThread())
