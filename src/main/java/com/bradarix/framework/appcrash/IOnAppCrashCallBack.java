package com.bradarix.framework.appcrash;

import android.content.Context;

/**
 * Called on a background thread while the crash is handled, before the process is killed.
 */
public interface IOnAppCrashCallBack {
    /**
     * @return true: 显示重启提示 false: 不显示提示
     */
    boolean handleException(Context ctx, Throwable ex);
}
