/*
 * Callback for only the start event of an Animator.
 */
package com.bradarix.applibs.utils

import android.animation.Animator

interface OnAnimationStartListener {
    fun onAnimationStart(animation: Animator?)
}
