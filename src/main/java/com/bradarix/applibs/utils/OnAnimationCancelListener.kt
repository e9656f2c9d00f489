/*
 * Callback for only the cancel event of an Animator.
 */
package com.bradarix.applibs.utils

import android.animation.Animator

interface OnAnimationCancelListener {
    fun onAnimationCancel(animation: Animator?)
}
