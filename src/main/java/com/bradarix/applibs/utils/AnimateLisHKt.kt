/*
 * Adds start, end and cancel callbacks to ViewPropertyAnimator and Animator through chainable
 * extension functions that return their receiver. Every call first goes through getListenerNew. It
 * finds or installs one CustomListener per animator and caches it in a WeakHashMap, so later calls
 * act on that same object. Before installing it, the listener already on the animator is wrapped
 * in a ProxAnimatorListener and handed to the new CustomListener, so it is not dropped. The lambda
 * variants only wrap a function in the matching listener interface.
 */
@file:JvmName("AnimateLisHKt")

package com.bradarix.applibs.utils

import android.animation.Animator
import android.view.ViewPropertyAnimator

import java.util.WeakHashMap

/**
 * Keys are held weakly, so an entry goes away once its ViewPropertyAnimator is otherwise
 * unreachable; the value is the CustomListener installed on that animator.
 */
private val cacheViewPropertyAnimator = WeakHashMap<ViewPropertyAnimator, CustomListener>()

/**
 * The add overloads call an add method on the cached CustomListener, while the set overloads
 * assign its startListener, endListener or cancelListener property.
 */
fun ViewPropertyAnimator.addListener(listener: OnAnimationStartListener): ViewPropertyAnimator {
    getListenerNew(this).addOnAnimationStartListener(listener)
    return this
}

fun ViewPropertyAnimator.setListener(listener: OnAnimationStartListener): ViewPropertyAnimator {
    getListenerNew(this).startListener = listener
    return this
}

fun ViewPropertyAnimator.addListener(listener: OnAnimationEndListener): ViewPropertyAnimator {
    getListenerNew(this).addOnAnimationEndListener(listener)
    return this
}

fun ViewPropertyAnimator.setListener(listener: OnAnimationEndListener): ViewPropertyAnimator {
    getListenerNew(this).endListener = listener
    return this
}

fun ViewPropertyAnimator.addListener(listener: OnAnimationCancelListener): ViewPropertyAnimator {
    getListenerNew(this).addOnAnimationCancelListener(listener)
    return this
}

fun ViewPropertyAnimator.setListener(listener: OnAnimationCancelListener): ViewPropertyAnimator {
    getListenerNew(this).cancelListener = listener
    return this
}

/**
 * Wraps the function in an anonymous OnAnimationCancelListener that forwards the Animator argument
 * unchanged; the other lambda variants follow the same pattern.
 */
fun ViewPropertyAnimator.setAnimationCancelListener(listener: (Animator?) -> Unit): ViewPropertyAnimator {
    this.setListener(object : OnAnimationCancelListener {
        override fun onAnimationCancel(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

fun ViewPropertyAnimator.setAnimationEndListener(listener: (Animator?) -> Unit): ViewPropertyAnimator {
    this.setListener(object : OnAnimationEndListener {
        override fun onAnimationEnd(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

fun ViewPropertyAnimator.setAnimationStartListener(listener: (Animator?) -> Unit): ViewPropertyAnimator {
    this.setListener(object : OnAnimationStartListener {
        override fun onAnimationStart(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}
fun ViewPropertyAnimator.addAnimationCancelListener(listener: (Animator?) -> Unit): ViewPropertyAnimator {
    this.addListener(object : OnAnimationCancelListener {
        override fun onAnimationCancel(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

fun ViewPropertyAnimator.addAnimationEndListener(listener: (Animator?) -> Unit): ViewPropertyAnimator {
    this.addListener(object : OnAnimationEndListener {
        override fun onAnimationEnd(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

fun ViewPropertyAnimator.addAnimationStartListener(listener: (Animator?) -> Unit): ViewPropertyAnimator {
    this.addListener(object : OnAnimationStartListener {
        override fun onAnimationStart(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

private fun getListenerNew(receiver: ViewPropertyAnimator): CustomListener {
    var value = cacheViewPropertyAnimator[receiver]
    if (value == null) {
        // Reads the listener already set, so it can be kept inside the wrapper instead of being
        // lost.
        var oldListener: Animator.AnimatorListener? = getListener(receiver)
        // An existing CustomListener is reused as is, so it is never wrapped twice.
        if (oldListener !is CustomListener) {
            val proxListener = ProxAnimatorListener(oldListener)
            val cl = CustomListener(proxListener, proxListener, proxListener, proxListener)
            // ViewPropertyAnimator holds a single listener, so this replaces oldListener, which
            // stays reachable only through proxListener.
            receiver.setListener(cl)
            oldListener = cl
        }
        // In both branches oldListener is a CustomListener here.
        cacheViewPropertyAnimator[receiver] = oldListener
        value = cacheViewPropertyAnimator[receiver]
    }
    // The !! cannot fail: receiver is a live parameter, so the weak entry stored above has not
    // been cleared.
    return value!!
}

// ViewPropertyAnimator has no public getter for its listener, so it is read via reflection
private fun getListener(vpa: ViewPropertyAnimator): Animator.AnimatorListener? {
    val viewPropertyAnimatorClass = ViewPropertyAnimator::class.java
    // getDeclaredField throws NoSuchFieldException if the field is absent, and nothing here
    // catches it.
    val lf = viewPropertyAnimatorClass.getDeclaredField("mListener")
    lf.isAccessible = true
    return lf.get(vpa) as Animator.AnimatorListener?
}


private val cacheAnimator = WeakHashMap<Animator, CustomListener>()

/**
 * Generic over T so chained calls keep the concrete subtype, e.g. an ObjectAnimator stays an
 * ObjectAnimator.
 */
fun <T : Animator> T.addListener(listener: OnAnimationStartListener): T {
    getListenerNew(this).addOnAnimationStartListener(listener)
    return this
}

fun <T : Animator> T.setListener(listener: OnAnimationStartListener): T {
    getListenerNew(this).startListener = listener
    return this
}

fun <T : Animator> T.addListener(listener: OnAnimationEndListener): T {
    getListenerNew(this).addOnAnimationEndListener(listener)
    return this
}

fun <T : Animator> T.setListener(listener: OnAnimationEndListener): T {
    getListenerNew(this).endListener = listener
    return this
}

fun <T : Animator> T.addListener(listener: OnAnimationCancelListener): T {
    getListenerNew(this).addOnAnimationCancelListener(listener)
    return this
}

fun <T : Animator> T.setListener(listener: OnAnimationCancelListener): T {
    getListenerNew(this).cancelListener = listener
    return this
}

fun <T : Animator> T.setAnimationCancelListener(listener: (Animator?) -> Unit): T {
    this.setListener(object : OnAnimationCancelListener {
        override fun onAnimationCancel(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

fun <T : Animator> T.setAnimationEndListener(listener: (Animator?) -> Unit): T {
    this.setListener(object : OnAnimationEndListener {
        override fun onAnimationEnd(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

fun <T : Animator> T.setAnimationStartListener(listener: (Animator?) -> Unit): T {
    this.setListener(object : OnAnimationStartListener {
        override fun onAnimationStart(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}
fun <T : Animator> T.addAnimationCancelListener(listener: (Animator?) -> Unit): T {
    this.addListener(object : OnAnimationCancelListener {
        override fun onAnimationCancel(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

fun <T : Animator> T.addAnimationEndListener(listener: (Animator?) -> Unit): T {
    this.addListener(object : OnAnimationEndListener {
        override fun onAnimationEnd(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

fun <T : Animator> T.addAnimationStartListener(listener: (Animator?) -> Unit): T {
    this.addListener(object : OnAnimationStartListener {
        override fun onAnimationStart(animation: Animator?) {
            listener(animation)
        }
    })
    return this
}

private fun getListenerNew(receiver: Animator): CustomListener {
    var value = cacheAnimator[receiver]
    if (value == null) {
        var oldListener: Animator.AnimatorListener? = getListener(receiver)
        // getListener returns only null or a CustomListener, so this branch runs only for an
        // animator with no listeners, and ProxAnimatorListener receives null.
        if (oldListener !is CustomListener) {
            val proxListener = ProxAnimatorListener(oldListener)
            val cl = CustomListener(proxListener)
            receiver.addListener(cl)
            oldListener = cl
        }
        cacheAnimator[receiver] = oldListener
        value = cacheAnimator[receiver]
    }
    return value!!
}



// Replaces any existing listeners with a single CustomListener that forwards to them
private fun getListener(vpa: Animator): Animator.AnimatorListener? {
    val ls = vpa.listeners
    // With two plain listeners A and B, both go as one list into ProxAnimatorListener, are
    // removed, and cl becomes the only listener.
    return if (ls == null || ls.isEmpty()) {
        null
    } else if (ls.size == 1 && ls[0] is CustomListener) {
        ls[0]
    } else {
        val cl = CustomListener(ProxAnimatorListener(ls))
        vpa.removeAllListeners()
        vpa.addListener(cl)
        cl
    }
}
