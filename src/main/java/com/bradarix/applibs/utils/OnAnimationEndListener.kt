/*
 * Callback for only the end event of an Animator.
 */
package com.bradarix.applibs.utils

import android.animation.Animator

interface OnAnimationEndListener {
    fun onAnimationEnd(animation: Animator?)
}
