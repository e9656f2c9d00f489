/*
 * Installs itself as the default uncaught exception handler; on a crash it logs, shows a toast or
 * runs a callback on a new thread, waits three seconds, and then kills the process. Unless the
 * current launch was itself a crash restart, it first schedules the app's launch activity to start
 * one second later through AlarmManager. An "isRestart" flag in the "config" preferences is set
 * just before a restart is scheduled and is read and reset by init, so a second crash straight
 * after a restart does not restart again. init must run before any crash, because
 * uncaughtException needs its context.
 */
package com.bradarix.framework.appcrash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * 处理APP崩溃（重启）
 */
public class AppCrashRestartHandler implements Thread.UncaughtExceptionHandler {
    /**
     * 判断是否已经重启
     */
    private boolean isRestart = false;
    /**
     * Set by init; null before init is called.
     */
    private Context context;

    private static AppCrashRestartHandler myCrashHandler;
    private IOnAppCrashCallBack callBack;

    private AppCrashRestartHandler() {

    }

    /**
     * 获取单例
     */
    public static synchronized AppCrashRestartHandler getInstance() {
        // Lazy singleton; the synchronized method stops two threads from creating separate
        // instances.
        if (myCrashHandler == null) {
            myCrashHandler = new AppCrashRestartHandler();
        }
        return myCrashHandler;
    }

    /**
     * 此函数用于初始化一些注册到全局的参数
     */
    public AppCrashRestartHandler init(Context context) {
        this.context = context;
        SharedPreferences preferences = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        // Read before the reset below, so this field remembers whether the current launch came
        // from a crash restart.
        isRestart = preferences.getBoolean("isRestart", false);
        preferences
                .edit()
                .putBoolean("isRestart", false) // 非崩溃重启时初始化为非自动重启
                .commit();
        // 设置默认的崩溃异常处理类为当前类
        Thread.setDefaultUncaughtExceptionHandler(this);
        return this;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 崩溃日志
        Log.e("AppCrashHandler", "程序挂了。。。。。", ex);
        handleException(ex);
        try {
            Thread.sleep(3000); //等待三秒，让toast完整显示
        } catch (InterruptedException e) {
        }
        // 注意，这里重新启动程序，有可能导致一直恢复一直重启一直恢复
        if (!isRestart) {
            SharedPreferences preferences = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
            preferences
                    .edit()
                    .putBoolean("isRestart", true) // 标记为崩溃后自动重启
                    .commit();

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The system's launch intent for this package, wrapped so the alarm can start it after
            // this process is gone.
            PendingIntent restartIntent = PendingIntent.getActivity(  //重新启动
                    context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用

        }
        // Runs in both branches, so the process ends whether or not a restart was scheduled.
        android.os.Process.killProcess(android.os.Process.myPid()); //结束进程
    }

    private boolean handleException(final Throwable ex) {
        if (ex == null) {
            return false;
        }
        // 提示界面
        new Thread() {
            @Override
            public void run() {
                // A callback returning false skips the toast; without a callback the toast always
                // shows.
                if (callBack == null || callBack.handleException(context, ex)) {
                    // The new thread needs its own Looper for Toast, and loop keeps it running so
                    // the toast can display before the process is killed.
                    Looper.prepare();
                    Toast.makeText(context, "很抱歉，程序出现异常，正在尝试重新启动", Toast.LENGTH_LONG)
                            .show();
                    Looper.loop();
                }
            }
        }.start();
        return true;
    }

    /**
     * 设置崩溃回调，回调返回false时不显示重启提示。
     */
    public AppCrashRestartHandler setOnAppCrashCallBack(IOnAppCrashCallBack callBack) {
        this.callBack = callBack;
        return this;
    }
}
