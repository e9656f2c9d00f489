/*
 * Fans out Animator callbacks: each event goes first to an optional single listener held in a
 * constructor slot, then to every listener registered for that event through the add methods, in
 * the order they were added. The secondary constructor fills all four slots with one
 * ProxAnimatorListener, so the Animator listeners it wraps receive every event ahead of the added
 * ones.
 */
package com.bradarix.applibs.utils

import android.animation.Animator

internal class CustomListener(var repeatListener: OnAnimationRepeatListener?, var endListener: OnAnimationEndListener?
                             , var startListener: OnAnimationStartListener?, var cancelListener: OnAnimationCancelListener?)
    : Animator.AnimatorListener {
    /**
     * This works because ProxAnimatorListener implements all four single-event interfaces. The
     * slots stay public vars, so any of them can later be replaced or set to null.
     */
    constructor(prox: ProxAnimatorListener) : this(prox, prox, prox, prox)

    /**
     * Listeners are only ever added and never removed, and a listener added twice is called twice.
     */
    private val repeatListeners: MutableList<OnAnimationRepeatListener> = mutableListOf()
    private val endListeners: MutableList<OnAnimationEndListener> = mutableListOf()
    private val startListeners: MutableList<OnAnimationStartListener> = mutableListOf()
    private val cancelListeners: MutableList<OnAnimationCancelListener> = mutableListOf()

    fun addOnAnimationRepeatListener(listener: OnAnimationRepeatListener) {
        repeatListeners.add(listener)
    }

    fun addOnAnimationEndListener(listener: OnAnimationEndListener) {
        endListeners.add(listener)
    }

    fun addOnAnimationStartListener(listener: OnAnimationStartListener) {
        startListeners.add(listener)
    }

    fun addOnAnimationCancelListener(listener: OnAnimationCancelListener) {
        cancelListeners.add(listener)
    }

    override fun onAnimationRepeat(animation: Animator?) {
        repeatListener?.onAnimationRepeat(animation)
        for (tmp in repeatListeners) {
            tmp.onAnimationRepeat(animation)
        }
    }

    override fun onAnimationEnd(animation: Animator?) {
        endListener?.onAnimationEnd(animation)
        for (tmp in endListeners) {
            tmp.onAnimationEnd(animation)
        }
    }

    override fun onAnimationCancel(animation: Animator?) {
        cancelListener?.onAnimationCancel(animation)
        for (tmp in cancelListeners) {
            tmp.onAnimationCancel(animation)
        }
    }

    override fun onAnimationStart(animation: Animator?) {
        startListener?.onAnimationStart(animation)
        for (tmp in startListeners) {
            tmp.onAnimationStart(animation)
        }
    }
}
