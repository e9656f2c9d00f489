/*
 * Provides an AppCheckFragment whose content is a fixed layout with a SwipeRefreshLayout around a
 * RecyclerView. It finds both views once the content is created and hands them as non-null values
 * to a single abstract hook. The getters return null until that hook has run.
 */
package com.bradarix.applibs.framework

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.belmemex.toutiao.applibs.R

abstract class OnlyRVFragment : AppCheckFragment() {

    final override fun onCreateView1(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_only_recycler_view, container, false)
    }

    final override fun onViewCreated1(view: View?, savedInstanceState: Bundle?) {
        srl = view?.findViewById(R.id.srl)
        rv = view?.findViewById(R.id.rv)
        // Both ids must be present in the layout, because the non-null assertions throw otherwise.
        onViewCreated(srl!!, rv!!, savedInstanceState)
    }

    private var srl: SwipeRefreshLayout? = null
    private var rv: RecyclerView? = null

    protected abstract fun onViewCreated(srl: SwipeRefreshLayout, rv: RecyclerView,
                                         savedInstanceState: Bundle?)
    protected fun getSwipeRefreshLayout() = srl
    protected fun getRecyclerView() = rv
}
