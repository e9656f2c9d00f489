/*
 * Sets up the main index tab: it moves the toolbar content into the toolbar, then fills a
 * horizontal channel list from a string array resource. Channel highlighting is driven by the
 * adapter's select value. A tap stores the tapped position through select, and each bind compares
 * its position against the stored value.
 */
package com.bradarix.toutiao.fragments.maintab

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import cn.belmemex.toutiao.R

import com.bradarix.applibs.adapter.rv.ListAdapter
import com.bradarix.applibs.adapter.rv.select
import com.bradarix.applibs.utils.setAB
import com.bradarix.toutiao.fragments.MainTabBaseFragment
import com.bradarix.toutiao.utils.applyTheme

class IndexFragment : MainTabBaseFragment() {
    /**
     * Inflates with the fragment's own layoutInflater rather than the passed-in one, with
     * attachToRoot false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_index,container,false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // toolbar_content must be detached from its layout parent first, since a view can have
        // only one parent and the addView below would otherwise throw IllegalStateException.
        val toolbarContent = requireView().findViewById<RelativeLayout>(R.id.toolbar_content)
        (toolbarContent.parent as ViewGroup).removeView(toolbarContent)
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        toolbar.addView(toolbarContent)
        setAB(toolbar)

        //顶部频道列表
        val channels: RecyclerView = requireView().findViewById(R.id.f_index_rv_channels)
        // The binder reads channels.adapter at bind time, which works because binding only starts
        // after the adapter is assigned below; a row shows as selected when its position equals
        // select().
        val adapter = ListAdapter.Creator<String, VHChannel>().singleRes(R.layout.item_index_channel)
            .viewHolderCreator { itemView, _ -> VHChannel(itemView) }
            .viewBinder { vholder, data, position -> vholder.onBindData(data, position == channels.adapter.select()) }
            .itemClick{ _, _, position -> channels.adapter.select(position) }
            .create()
        // The channel names are fixed by the channels_def resource, so the list changes only with
        // the app's resources.
        adapter.setDatas(
            channels.resources.getStringArray(R.array.channels_def).asList()
        )
        // Marks position 0 before the adapter is attached, so the first channel is already
        // highlighted on the first layout pass.
        adapter.select(0)
        channels.adapter=adapter

        val refresh:SwipeRefreshLayout=requireView().findViewById(R.id.f_index_srl)
        refresh.applyTheme().setOnRefreshListener {
        }

        val news:RecyclerView=requireView().findViewById(R.id.f_index_rv_news)

    }

    class VHChannel(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name:TextView=itemView.findViewById(R.id.i_index_channel_name)
        fun onBindData(data:String,isSelect:Boolean){
            name.text=data
            // Setting isSelected switches the view's selected state, which state-list colours or
            // drawables in the item layout can respond to.
            name.isSelected=isSelect
        }
    }

    class VHNews(itemView:View):RecyclerView.ViewHolder(itemView){
        var name:TextView=itemView.findViewById(R.id.i_index_channel_name)
        fun onBindData(data:String){
            name.text=data
        }
    }
}
