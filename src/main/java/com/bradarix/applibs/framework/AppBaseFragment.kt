package com.bradarix.applibs.framework

import android.support.v4.app.Fragment

abstract class AppBaseFragment : Fragment() {

    open fun isUseDefToolBarOnRunOnlyOneFragmentActivity(): Boolean {
        return true
    }

    /**
     * 0 is never a valid resource id, so it stands for no title.
     */
    open fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return 0
    }

    open fun onBackPressedRunOnlyOneFragmentActivity(): Boolean {
        return false
    }

    /**
     * Null until the host assigns it. While it is null, the finish request does nothing.
     */
    var onTryFinishParentAct: (() -> Unit)? = null;

    protected fun tryFinishParentActRunOnlyOneFragmentActivity() {
        if (null != onTryFinishParentAct) {
            onTryFinishParentAct?.invoke()
        }
    }




}
