/*
 * Callback for only the repeat event of an Animator.
 */
package com.bradarix.applibs.utils

import android.animation.Animator

interface OnAnimationRepeatListener {
    fun onAnimationRepeat(animation: Animator?)
}
