/*
 * Shows the user's mall orders as a paged, pull-to-refresh list, with a day header above the first
 * order of each day. The first load and each refresh request page 1, and scrolling to the end
 * requests the page after the last one loaded. Each response comes through MallService on the main
 * thread and is handed to the PageAdapter with addPageX, while a failure puts the adapter into its
 * load-more error state. getOrder looks the adapter up from the RecyclerView on every call, so the
 * adapter must be set before any request runs.
 */
package com.bradarix.toutiao.fragments.maintab.user.mall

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
import com.bradarix.toutiao.entity.mall.Order
import com.bradarix.toutiao.httpapis.MallService
import com.bradarix.toutiao.utils.applyTheme
import com.bradarix.toutiao.utils.getDayInterval
import com.bradarix.toutiao.utils.timeMillisToFormat

class MallOrderFragment : AppCheckFragment() {
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int = R.string.mall_order

    override fun onCreateView1(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_mall_order, container, false)
    }

    override fun onViewCreated1(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val srfMallOrders = getView()!!.findViewById<SwipeRefreshLayout>(R.id.srfMallOrders)
        // A refresh always restarts at page 1, and getOrder's doFinally clears the spinner
        // afterwards.
        srfMallOrders.applyTheme().setOnRefreshListener { getOrder(1) }

        val rv = getView()!!.findViewById<RecyclerView>(R.id.rvMallOrders)
        // The binder gives each holder its order plus the item one position earlier, which onBind
        // compares to decide whether to show a day header.
        rv.adapter = Creator<Order, VHOrder>()
            .singleRes(R.layout.item_mall_order)
            .viewHolderCreator { itemView, _ -> VHOrder(itemView) }
            .viewBinder { holder, data, position -> holder.onBind(data, (getView()!!.findViewById<RecyclerView>(R.id.rvMallOrders).adapter as PageAdapter<Order, VHOrder>).getItem(position - 1)) }
            .loadMore { page -> getOrder(page.pageIndex + 1) }
            .createPageAdapter()

        rv.layoutManager = LinearLayoutManager(rv.context, LinearLayoutManager.VERTICAL, false)
        rv.addItemDecoration(RecycleViewDivider(rv.context, 0, 2, rv.resources.getColor(R.color.write_content_line_color)))
    }

    override fun onLoadStart(loadOk: (Boolean) -> Unit, loadError: (Throwable?) -> Unit) {
        // Success is reported before the request starts, so the first page's outcome reaches the
        // list only through getOrder's own subscribe callbacks.
        loadOk(true)
        getOrder(1)
    }

    /**
     * Fetches one page of orders, and doFinally turns off the refresh indicator after both success
     * and error.
     */
    private fun getOrder(pageIndex: Int) {
        (getView()!!.findViewById<RecyclerView>(R.id.rvMallOrders).adapter as PageAdapter<Order, VHOrder>).run {
            this@MallOrderFragment
                .createServices(MallService::class.java)
                .callNetData { it.getOrderList(pageIndex) }
                .observeOnAndroidMain()
                .doFinally { getView()!!.findViewById<SwipeRefreshLayout>(R.id.srfMallOrders).isRefreshing = false }
                .subscribe({ addPageX(it) }, { setStateLoadMoreLoadError(it) })
        }
    }


    class VHOrder(iItemView: View) : RecyclerView.ViewHolder(iItemView) {
        val tvName = iItemView.findViewById<TextView>(R.id.iTvMallOrderName)
        val tvMoney = iItemView.findViewById<TextView>(R.id.iTvMallOrderMoney)
        val tvTime = iItemView.findViewById<TextView>(R.id.iTvMallOrderTime)
        val tvCount = iItemView.findViewById<TextView>(R.id.iTvMallOrderCount)
        val tvIsSuccess = iItemView.findViewById<TextView>(R.id.iTvMallOrderIsSuccess)
        val tvDetails = iItemView.findViewById<TextView>(R.id.iTvMallOrderDetails)


        val tvGroupName = iItemView.findViewById<TextView>(R.id.iTvMallOrderGroupName)
        val layoutGroup = iItemView.findViewById<ViewGroup>(R.id.iLayoutMallOrderGroup)

        /**
         * last is the order shown just above, or null. Money is shown as its absolute value, so
         * -12.5 reads as 12.5.
         */
        fun onBind(order: Order, last: Order?) {
            // Type 1 gets the Alipay withdrawal label, and any other value falls through to the
            // WeChat label.
            tvName.text = if (order.type == 1) "支付宝提现" else "微信提现"
            tvCount.text = "${order.count}"
            tvMoney.text = Math.abs(order.money).toString()
            tvIsSuccess.text = if (order.isSuccess) "成功" else "失败"
            tvDetails.text = order.desc
            // timestamp is in seconds and is scaled to milliseconds, so 1600000000 becomes
            // 1600000000000. The AM and PM markers are then replaced with the Chinese words for
            // morning and afternoon.
            tvTime.text = order.timestamp.times(1000L).timeMillisToFormat("a hh:mm")
                .replace("AM", "上午")
                .replace("PM", "下午")

            // A day header is shown only where the day differs from the previous order's
            val group = getContext().getDayInterval(order.timestamp.times(1000L))
            // With no previous order lastGroup is null, so a non-null day label always shows its
            // header.
            val lastGroup = last?.timestamp?.times(1000L)?.let { getContext().getDayInterval(it) }
            if (group != lastGroup) {
                layoutGroup.visibility = View.VISIBLE
                tvGroupName.text = group
            } else {
                layoutGroup.visibility = View.GONE
            }
        }
    }
}
