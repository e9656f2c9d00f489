/*
 * Stand-in for the Umeng analytics SDK, which no registry serves: the members the app calls,
 * doing nothing that the app reads.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
