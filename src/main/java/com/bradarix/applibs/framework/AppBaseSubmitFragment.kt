/*
 * An abstract fragment base that reports submit outcomes to one registered listener and collects
 * result values in a Bundle created on demand; outcomes are dropped until setOnSubmitCallBack is
 * called.
 */
package com.bradarix.applibs.framework

import android.os.Bundle

abstract class AppBaseSubmitFragment : AppBaseFragment() {

    interface OnSubmitCallBack {
        fun onSubmit(submitOk: Boolean, isFinishedActivity: Boolean)
    }

    private var submitCallBack: OnSubmitCallBack? = null

    fun setOnSubmitCallBack(callback: OnSubmitCallBack) {
        submitCallBack = callback
    }

    /**
     * With no callback registered this does nothing, and a later registration replaces the earlier
     * one.
     */
    fun setSubmit(submitOk: Boolean, isFinishedActivity: Boolean) {
        if (null != submitCallBack) {
            submitCallBack?.onSubmit(submitOk, isFinishedActivity)
        }
    }

    fun setSubmitOK() {
        setSubmit(true, true)
    }

    /**
     * Reports success while passing false for isFinishedActivity.
     */
    protected fun setSubmitOKKeepActivity() {
        setSubmit(true, false)
    }

    private var results: Bundle? = null

    // Created on first access
    fun getResults(): Bundle {
        if (results == null) {
            results = Bundle()
        }
        return results as Bundle
    }

    /**
     * Runs addParams with the shared results Bundle as its receiver, so repeated calls add to the
     * same Bundle.
     */
    fun addResultsBundle(addParams: Bundle.() -> Unit) {
        addParams(getResults())
    }
}

const val EXTRA_RESULT_KEY_1 = "__EXTRA_RESULT_KEY_1"
const val EXTRA_RESULT_KEY_2 = "__EXTRA_RESULT_KEY_2"
const val EXTRA_RESULT_KEY_3 = "__EXTRA_RESULT_KEY_3"
const val EXTRA_RESULT_KEY_4 = "__EXTRA_RESULT_KEY_4"
const val EXTRA_RESULT_KEY_5 = "__EXTRA_RESULT_KEY_5"
