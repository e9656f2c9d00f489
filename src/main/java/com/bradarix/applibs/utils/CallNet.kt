/*
 * Immutable holder for a required value s and an optional p.
 */
package com.bradarix.applibs.utils

class CallNet<out S, out P>(s : S, p : P? = null){
    val s : S = s
    val p : P? = p
}
