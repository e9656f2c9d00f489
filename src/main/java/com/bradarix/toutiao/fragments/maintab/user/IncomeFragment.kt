/*
 * Lists the user's income records in a paged RecyclerView with pull-to-refresh. onLoadStart and
 * swipe-refresh both request page 1, and the adapter's loadMore callback requests the page after
 * its current pageIndex. loadIncomeList fetches from UserServices.getUserIncomesForPage and hands
 * results or errors to the PageAdapter on the main thread. It clears the refresh spinner in either
 * case. VHIncome binds each row and shows a day-group header only when the row's day label differs
 * from the item before it.
 */
package com.bradarix.toutiao.fragments.maintab.user

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.adapter.rv.Creator
import com.bradarix.applibs.adapter.rv.PageAdapter
import com.bradarix.applibs.adapter.rv.getContext
import com.bradarix.applibs.framework.AppCheckFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.framework.widget.RecycleViewDivider
import com.bradarix.toutiao.entity.user.IncomeDetails
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.applyTheme
import com.bradarix.toutiao.utils.getDayInterval
import com.bradarix.toutiao.utils.timeMillisToFormat

/**
 * 我的收入
 *
 */
class IncomeFragment:AppCheckFragment(){
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int = R.string.my_income_title

    override fun onCreateView1(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater!!.inflate(R.layout.fragment_income,container,false)

    override fun onViewCreated1(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.srfIncome).applyTheme().setOnRefreshListener {
            loadIncomeList(1)
        }
        // The binder passes the item at position - 1 as the previous row, which VHIncome compares
        // against to decide whether this row opens a new day group.
        requireView().findViewById<RecyclerView>(R.id.rvIncome).let { rvIncome ->
            rvIncome.adapter =
                Creator<IncomeDetails, IncomeFragment.VHIncome>().singleRes(R.layout.item_income)
                    .viewHolderCreator { itemView, viewType ->
                        VHIncome(itemView)
                    }.viewBinder { holder, data, position ->
                        holder.onBind(
                            data,
                            (rvIncome.adapter as PageAdapter<IncomeDetails, IncomeFragment.VHIncome>).getItem(
                                position - 1
                            )
                        )
                    }.loadMore { p ->
                        loadIncomeList(p.pageIndex + 1)
                    }.createPageAdapter()
            rvIncome.layoutManager =
                LinearLayoutManager(rvIncome.context, RecyclerView.VERTICAL, false)
            rvIncome.addItemDecoration(
                RecycleViewDivider(
                    rvIncome.context,
                    LinearLayoutManager.HORIZONTAL,
                    2,
                    rvIncome.resources.getColor(R.color.write_content_line_color)
                )
            )
        }
    }

    override fun onLoadStart(loadOk: (Boolean) -> Unit, loadError: (Throwable?) -> Unit) {
        // Success is reported to the check framework before the request runs, so a failed fetch
        // surfaces only through the adapter's load-more error state.
        loadOk(true)
        loadIncomeList(1)
    }

    private fun loadIncomeList(pageIndex:Int) {
        val rvOpi = requireView().findViewById<RecyclerView>(R.id.rvIncome)
        // Reads the adapter back from the RecyclerView each call, so refresh and load-more both
        // feed the same PageAdapter.
        val adapter = rvOpi.adapter as PageAdapter<IncomeDetails, VHIncome>
        (this.createServices(UserServices::class.java)).callNetData{ it.getUserIncomesForPage(pageIndex)}.observeOnAndroidMain().doFinally {
            // doFinally runs after both success and error, so the refresh spinner always stops
            // once the request ends.
            requireView().findViewById<SwipeRefreshLayout>(R.id.srfIncome).isRefreshing = false
        }.subscribe({
            adapter.addPageX(it)
        },{
            // A failed page puts the adapter into its load-more error state rather than clearing
            // rows already shown.
            adapter.setStateLoadMoreLoadError(it)
        })
    }

    /**
     * Looks up the row's views once, when the holder is created, so onBind only assigns text and
     * visibility.
     */
    class VHIncome(iItemView:View):RecyclerView.ViewHolder(iItemView){
        val tvName = iItemView.findViewById<TextView>(R.id.iTvIncomeDetailsName)
        val tvMoney = iItemView.findViewById<TextView>(R.id.iTvIncomeDetailsMoney)
        val tvTime = iItemView.findViewById<TextView>(R.id.iTvIncomeDetailsTime)
        val tvGroupName= iItemView.findViewById<TextView>(R.id.iTvIncomeDetailsGroupName)
        val layoutGroup = iItemView.findViewById<ViewGroup>(R.id.iLayoutIncomeDetailsGroup)

        fun onBind(incomeDetails: IncomeDetails,last:IncomeDetails?){
            tvName.text = incomeDetails.desc
            // A type of 1 gives a plus sign and any other type a minus, e.g. type 1 with count 50
            // formats "+" and "50" into my_income_list_money.
            tvMoney.text = getContext().getString(R.string.my_income_list_money,if (incomeDetails.type==1) "+" else "-",incomeDetails.count.toString())
            // Timestamps are in seconds and multiplied by 1000 for milliseconds. When the marker
            // comes out as AM or PM it is replaced, e.g. "PM 03:20" becomes "下午 03:20".
            tvTime.text = (incomeDetails.timestamp*1000).timeMillisToFormat("a hh:mm").replace("AM","上午",false).replace("PM","下午",false)

            val thisGroupName = getContext().getDayInterval(incomeDetails.timestamp*1000)
            var lastGroupName:String? = null
            // With no previous item, lastGroupName stays null, so the header is always shown on
            // that row.
            if (last!=null){
                lastGroupName = getContext().getDayInterval(last.timestamp*1000)
            }
            // Two consecutive rows with the same day label show the header only on the first; the
            // second hides its group layout with GONE.
            if (thisGroupName != lastGroupName){
                layoutGroup.visibility = View.VISIBLE
                tvGroupName.text = thisGroupName
            } else{
                layoutGroup.visibility = View.GONE
            }
        }
    }
}
