/*
 * Adapts Snackbar.Callback to two optional single-method listeners, so a caller can supply only a
 * dismiss handler, only a shown handler, or both. Each override first runs the superclass
 * behaviour and then forwards to its listener if one was given. A listener that was never set is
 * skipped.
 */
package com.bradarix.framework.snackbar;

import android.support.design.widget.Snackbar;

public class SnackBarCallback extends Snackbar.Callback {

    private OnDismissedCallback onDismissedCallback;
    private OnShownCallback onShownCallback;

    public SnackBarCallback(OnDismissedCallback onDismissedCallback) {
        this.onDismissedCallback = onDismissedCallback;
    }

    public SnackBarCallback(OnShownCallback onShownCallback) {
        this.onShownCallback = onShownCallback;
    }

    /**
     * Either argument may be null; the null checks in the overrides cover that.
     */
    public SnackBarCallback(OnDismissedCallback onDismissedCallback, OnShownCallback onShownCallback) {
        this.onDismissedCallback = onDismissedCallback;
        this.onShownCallback = onShownCallback;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);
        if (onDismissedCallback != null) {
            // event is the Snackbar's dismiss reason, passed through unchanged.
            onDismissedCallback.onDismissed(snackbar, event);
        }
    }

    @Override
    public void onShown(Snackbar snackbar) {
        super.onShown(snackbar);
        if (onShownCallback != null) {
            onShownCallback.onShown(snackbar);
        }
    }

    public interface OnDismissedCallback {
        void onDismissed(Snackbar snackbar, int event);
    }

    public interface OnShownCallback {
        void onShown(Snackbar snackbar);
    }

}
