/*
 * Tracks the popup per activity in a weak map. Showing a new popup first dismisses and forgets the
 * previous one, then shows the new one full width and wrapped in height.
 */
package com.bradarix.framework.popwindows;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.WeakHashMap;

/**
 * One popup at a time for each activity, shown at the bottom of its window.
 */
public class PopWindowUtils {

    /**
     * Weak keys let a finished activity, and its entry, be collected.
     */
    private static final WeakHashMap<Activity, PopupWindow> popupWindows = new WeakHashMap<>();

    /**
     * @param outsideTouchable a touch outside the popup dismisses it
     */
    public static PopupWindow initPopupWindow(boolean outsideTouchable, View contentView, Activity activity) {
        // Dismissing first keeps a second call from leaving an untracked popup on screen.
        dismissPopupWindow(activity);
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        popupWindows.put(activity, popupWindow);
        return popupWindow;
    }

    public static void dismissPopupWindow(Activity activity) {
        // The entry is removed even when its popup is already hidden.
        PopupWindow popupWindow = popupWindows.remove(activity);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
