/*
 * Extension helpers shared by screens: reaching AppApplication from an activity or fragment,
 * turning Rx errors into a quiet completion, and toasting Retrofit errors unless a caller handler
 * claims them. They also follow login-state broadcasts for a fragment's lifetime and render
 * millisecond timestamps as relative or calendar text, read against the device clock.
 */
package com.bradarix.toutiao.utils

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.AppApplication
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Activity 获取自定的application
 */
val Activity.appApplication get() = application as AppApplication

/**
 * Activity 获取自定的application
 */
fun Activity.appApplication(): AppApplication = appApplication

/**
 * Fragment 获取自定的application
 */
val Fragment.appApplication get():AppApplication = activity.appApplication()

/**
 * Fragment 获取自定的application
 */
fun Fragment.appApplication(): AppApplication = activity.appApplication()

/**
 * onErrorResumeNext的封装
 */
fun <T> Observable<T>.onErrorGoNext(def: T, f: Function<Throwable, Boolean>): Observable<T> {
    return this.compose {
        // On an error the callback runs first, though its Boolean result is not used, and then the
        // stream emits def and ends.
        it.onErrorResumeNext { t: Throwable ->
            f.apply(t)
            Observable.just(def)
        }
    }.filter {
        // This drops the def emitted for the error, so the error reaches the subscriber as a
        // completion; a normal item equal to def is dropped too. For example, with def 0, the
        // items 1, 2 and then an error arrive as 1, 2 and a completion.
        def != it
    }
}

/**
 * Fragment处理Retrofit请求时的错误
 *
 * 优先观察者处理,再内部处理
 *
 * @param tr Throwable
 * @param handler 错误回调,返回false,回继续错误处理
 * @return Unit
 */
fun AppBaseFragment.handleRxRetrofitError(tr: Throwable, handler: (Throwable) -> Boolean) {
    Log.d("HTTP ", "Error", tr)
    // The handler goes first, and returning true means it dealt with the error; otherwise the text
    // from trToMsg is toasted when it is not null.
    if (!handler(tr)) {
        trToMsg(this, tr)?.let {
            showToast(it)
        }
    }
}

/**
 * Fragment处理Retrofit请求时的错误
 *
 * @param tr Throwable
 * @param handler 错误回调
 * @return Unit
 */
fun AppBaseFragment.handleRxRetrofitError1(tr: Throwable, handler: (Throwable) -> Unit = {}) {
    // The wrapped handler always returns false, so after the caller's handler runs, the default
    // toast path still runs.
    handleRxRetrofitError(tr) { handler(tr); false }
}

/**
 *
 * 登录状态变化监听
 *
 */
fun AppBaseFragment.registerLoginChangeListener(l: (Boolean) -> Unit) {
    val loginChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the login-change action is handled, and a missing extra counts as logged out
            // (false).
            if (intent != null && "BROADCAST_ACTION_LOGIN_STATE_CHANGE" == intent.action) {
                val isLogin = intent.getBooleanExtra("EXTRA_NAME_LOGIN_STATE_CHANGE_IS_LOGIN", false)
                l(isLogin)
            }
        }
    }

    val intentFilter = IntentFilter().apply {
        addAction("BROADCAST_ACTION_LOGIN_STATE_CHANGE")
    }
    // The context is read at registration time, so the fragment must be attached when this is
    // called.
    val lbm = LocalBroadcastManager.getInstance(context)

    // The receiver is registered once at ON_CREATE and removed at ON_DESTROY, so the listener
    // also runs while the fragment is stopped.
    lifecycle.addObserver(object : LifecycleObserver {
        // An observer added after ON_CREATE has passed is still brought up to the current state,
        // so a late call still registers the receiver.
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onStart() {
            lbm.registerReceiver(loginChangeReceiver, intentFilter)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            lbm.unregisterReceiver(loginChangeReceiver)
        }
    })
}



/**
 * 时间间隔转字符
 */
fun Context.getTimeInterval(timeInMillis: Long):String {

    // Whole seconds elapsed; a future timestamp gives a negative value and lands in the seconds
    // branch.
    val cTime = (Calendar.getInstance().timeInMillis - timeInMillis) / 1000

    return when {
        cTime < 60 -> {
            getString(R.string.time_interval_s, cTime)
        }
        cTime < 3600 -> {
            getString(R.string.time_interval_m, cTime / 60)
        }
        cTime < 3600 * 24 -> {
            getString(R.string.time_interval_h, cTime / (60 * 60))
        }
        // Up to five days (432,000 s) shows whole days; for example, 200,000 s gives 2.
        cTime < 3600 * 24 * 5 -> {
            getString(R.string.time_interval_d, cTime / (60 * 60 * 24))
        }
        else -> {
            val c = Calendar.getInstance().apply {
                setTimeInMillis(timeInMillis)
            }
            // Five days or older shows an absolute date from the resource pattern, in Chinese
            // locale.
            SimpleDateFormat(getString(R.string.time_interval_all), Locale.CHINESE).format(c.time)
        }
    }
}

fun Context.getDayInterval(timeInMillis: Long):String {

    val targetC = Calendar.getInstance().apply {
        setTimeInMillis(timeInMillis)
    }
    val nowC = Calendar.getInstance().apply {
        time
    }
    val targetDate=targetC.time

    return if (nowC.get(Calendar.YEAR)==targetC.get(Calendar.YEAR)){
        if (nowC.get(Calendar.MONTH)==targetC.get(Calendar.MONTH)){
            if (nowC.get(Calendar.DAY_OF_MONTH)==targetC.get(Calendar.DAY_OF_MONTH)){
                getString(R.string.date_interval_today)
            }else if (nowC.get(Calendar.DAY_OF_MONTH)==targetC.get(Calendar.DAY_OF_MONTH)+1){
                getString(R.string.date_interval_yesterday)
            }else{
                SimpleDateFormat(getString(R.string.date_interval_monty_day), Locale.CHINESE).format(targetDate)
            }
        }else{
            SimpleDateFormat(getString(R.string.date_interval_monty_day), Locale.CHINESE).format(targetDate)
        }
    }else{
        // A different year, earlier or later, always uses the format with the year.
        SimpleDateFormat(getString(R.string.date_interval_year_monty_day), Locale.CHINESE).format(targetDate)
    }

}

fun Long.timeMillisToFormat(pattern: String):String {
    val targetC = Calendar.getInstance().apply {
        setTimeInMillis(this@timeMillisToFormat)
    }
    // Formats the receiver as a local-time date with the given pattern, in Chinese locale.
    return SimpleDateFormat(pattern, Locale.CHINESE).format(targetC.time)
}

/**
 * The receiver is the time tested and timeInMillis is the reference now. A time later than the
 * reference gives false, one within 24 hours before it true, and an older one true only from the
 * day before the reference's.
 */
fun Long.toTimeMillsIsLastDay(timeInMillis:Long):Boolean {
    return when {
        timeInMillis < this -> false
        // Take a reference of 10:00 on day D as an example. A time of 09:00 on D-1 is over 24
        // hours back but after 00:00 on D-1, so it gives true; 23:00 on D-2 is before that
        // midnight, so it gives false.
        this <= (timeInMillis - 1000 * 60 * 60 * 24) -> {
            // 比较时间前一天零点
            val todayZero = Calendar.getInstance().apply {
                setTimeInMillis(timeInMillis)
                add(Calendar.DAY_OF_MONTH, -1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            if (todayZero.timeInMillis <= this) {
                true
            } else {
                false
            }
        }
        else -> true
    }
}

fun Long.toTimeMillsIsYestDay():Boolean{
    val now=Calendar.getInstance()
    // With now as the reference, any time from 00:00 yesterday up to now gives true, and a future
    // time gives false.
    return toTimeMillsIsLastDay(now.timeInMillis)
}
