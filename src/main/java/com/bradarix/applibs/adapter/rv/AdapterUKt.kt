/*
 * Keeps one selected position per RecyclerView adapter in a map weakly keyed by the adapter,
 * redraws the old and new rows when it changes and calls an optional per-adapter listener; also
 * reads strings and context through a view holder's item view.
 */
@file:JvmName("AdapterUKt")

package com.bradarix.applibs.adapter.rv

import android.content.Context
import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.View

import java.util.WeakHashMap

val cache = WeakHashMap<RecyclerView.Adapter<*>, Int>()
val cacheOnSelectChangeListener = WeakHashMap<RecyclerView.Adapter<*>, (Int, Int) -> Unit>()

fun <A : RecyclerView.Adapter<*>> A.select(): Int {
    // An adapter that was never selected reads as -1.
    return if (cache.containsKey(this)) {
        cache[this]!!
    } else -1
}

fun <A : RecyclerView.Adapter<*>> A.select(position: Int): Int {
    val oldP = select()
    // Reselecting the current position does nothing and fires no listener; otherwise a move from 2
    // to 5 redraws rows 2 and 5 and calls the listener with (2, 5).
    if (oldP != position) {
        cache[this] = position
        notifyItemChanged(oldP)
        notifyItemChanged(position)
        cacheOnSelectChangeListener[this]?.invoke(oldP, position)
    }

    return oldP
}

var <A : RecyclerView.Adapter<*>> A.select: Int
    get() = select()
    set(v) {
        select(v)
    }

fun <A : RecyclerView.Adapter<*>> A.setOnSelectChangeListener(l: (Int, Int) -> Unit): A {
    cacheOnSelectChangeListener[this] = l
    return this
}

fun RecyclerView.ViewHolder.getString(@StringRes resId: Int, vararg formatArgs: Any): String {
    return this.getContext().getString(resId, *formatArgs)
}

fun RecyclerView.ViewHolder.getString(@StringRes resId: Int): String {
    return this.getContext().getString(resId)
}

fun RecyclerView.ViewHolder.getContext(): Context {
return this.itemView.context
}
