/*
 * Stand-in for the Umeng analytics SDK, which no registry serves: the members the app calls,
 * doing nothing that the app reads.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
