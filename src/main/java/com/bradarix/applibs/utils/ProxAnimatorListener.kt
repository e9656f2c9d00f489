/*
 * Adapts either one AnimatorListener or a list of them to the four single-event interfaces, so
 * they can fill CustomListener's slots. Each event goes to every non-null list entry in order,
 * then to the single target. Whichever constructor is used leaves the other field null, so only
 * one of the two branches ever acts.
 */
package com.bradarix.applibs.utils

import android.animation.Animator
import android.animation.Animator.AnimatorListener

internal class ProxAnimatorListener : OnAnimationStartListener, OnAnimationEndListener, OnAnimationCancelListener, OnAnimationRepeatListener {
    private var target: AnimatorListener?
    private var targets: List<AnimatorListener?>?

    constructor(target: AnimatorListener?) {
        this.target = target
        this.targets = null
    }

    constructor(targets: List<AnimatorListener?>) {
        this.targets = targets
        this.target = null
    }

    override fun onAnimationRepeat(animation: Animator?) {
        targets?.apply {
            for (tmp in this) {
                // Null entries in the list are skipped instead of failing the whole dispatch.
                tmp?.onAnimationRepeat(animation)
            }
        }
        target?.onAnimationRepeat(animation)
    }

    override fun onAnimationEnd(animation: Animator?) {
        targets?.apply {
            for (tmp in this) {
                tmp?.onAnimationEnd(animation)
            }
        }
        target?.onAnimationEnd(animation)
    }

    override fun onAnimationCancel(animation: Animator?) {
        targets?.apply {
            for (tmp in this) {
                tmp?.onAnimationCancel(animation)
            }
        }
        target?.onAnimationCancel(animation)
    }

    override fun onAnimationStart(animation: Animator?) {
        targets?.apply {
            for (tmp in this) {
                tmp?.onAnimationStart(animation)
            }
        }
        target?.onAnimationStart(animation)
    }
}
