/*
 * Holds the inflated load-state row and shows one of its three panels for each of the loading,
 * loaded-with-error and loaded-without-data states.
 */
package com.bradarix.applibs.adapter.rv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.belmemex.toutiao.applibs.R

import com.bradarix.framework.adapter.recycleview.BaseLoadStateAdapter

/**
 * 列表加载状态的ViewHolder
 */
class LoadStateViewHolder(parent: ViewGroup) : BaseLoadStateAdapter.BaseLoadStateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_load_state, parent, false)) {
    /**
     * ListAdapter's custom view creators may replace the default children of these containers.
     */
    var loading: ViewGroup = itemView.findViewById(R.id.l_load_state_loading)
    var loadError: ViewGroup = itemView.findViewById(R.id.l_load_state_loaded_error)
    var loadNoData: ViewGroup = itemView.findViewById(R.id.l_load_state_loaded_no_data)
    /**
     * Any other state value leaves every panel's visibility as it was, whether as inflated or as
     * the last known state set it.
     */
    fun onBindLoadState(loadState: Int) {
        when (loadState) {
            // loading
            STATE_LOADING -> {
                loading.visibility = View.VISIBLE
                loadError.visibility = View.GONE
                loadNoData.visibility = View.GONE
            }
            // loaded with error
            STATE_LOADED_ERROR -> {
                loading.visibility = View.GONE
                loadError.visibility = View.VISIBLE
                loadNoData.visibility = View.GONE
            }
            // loaded without data
            STATE_LOADED_NO_HAS_DATA -> {
                loading.visibility = View.GONE
                loadError.visibility = View.GONE
                loadNoData.visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

}
