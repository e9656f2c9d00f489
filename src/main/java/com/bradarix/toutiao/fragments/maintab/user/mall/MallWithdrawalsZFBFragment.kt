/*
 * Shows a three-column grid of goods loaded from MallService, lets the user pick one, and submits
 * a withdrawal request with the account and name typed into two fields. onViewCreated1 builds the
 * adapter, and onLoadStart later appends the fetched goods to it, so the view and adapter must
 * exist before that response arrives. The selected index is held by the adapter through select().
 * The binder reads it to highlight an item, and the submit chain reads it to choose the goods. A
 * submit click must pass the text and selection checks before the network call, which shows
 * progress and, on success, opens MallOrderFragment.
 */
package com.bradarix.toutiao.fragments.maintab.user.mall

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import cn.belmemex.toutiao.R

import com.bradarix.applibs.adapter.rv.Creator
import com.bradarix.applibs.adapter.rv.PageAdapter
import com.bradarix.applibs.adapter.rv.getContext
import com.bradarix.applibs.adapter.rv.select
import com.bradarix.applibs.framework.AppCheckFragment
import com.bradarix.applibs.framework.startFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.filterOrElse
import com.bradarix.applibs.utils.filterForCheckTextViewTextNotNull
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.httpapis.MallService
import com.bradarix.toutiao.utils.handleRxRetrofitError1

import io.reactivex.Observable
import io.reactivex.functions.Predicate

class MallWithdrawalsZFBFragment : AppCheckFragment() {

    class VHGoods(iv: View): RecyclerView.ViewHolder(iv){
        val tvCount=iv.findViewById<TextView>(R.id.tvIMallZFBCount)
        val tvMoney=iv.findViewById<TextView>(R.id.tvIMallZFBMoney)
        val layoutMallZFB=iv.findViewById<ViewGroup>(R.id.layoutMallZFB)
        /**
         * Sets text, colour and background in both the selected and unselected branch, so a
         * recycled holder never keeps another item's highlight. For example, a goods item with
         * count 100 and money 1 shows "100金币" and "1元".
         */
        fun bind(goods: MallService.Goods,isSelect:Boolean){
            tvCount.text="${goods.count}金币"
            tvMoney.text="${goods.money}元"
            val color=getContext().resources.getColor(if(isSelect) R.color.barTextSelectColor else R.color.gray_text)
            tvCount.setTextColor(color)
            tvMoney.setTextColor(color)
            val i =if(isSelect) R.drawable.write_content_encircle_red_line_bg else R.drawable.write_content_encircle_line_bg
            layoutMallZFB.setBackgroundResource(i)
        }
    }

    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return R.string.mall_withdrawals_zfb_title
    }

    override fun onCreateView1(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_mall_withdrawals_zfb,container,false)
    }

    override fun onViewCreated1(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView() is dereferenced with !!, so this must run only after onCreateView1 has
        // returned a non-null view.
        getView()!!.apply {
            val rv=findViewById<RecyclerView>(R.id.rvMallGoodsDetails)
            rv.layoutManager=GridLayoutManager(rv.context,3)
            // The binder highlights the row whose position equals the adapter's current select()
            // value, and an item click stores the clicked position as the new selection.
            rv.adapter=Creator<MallService.Goods, VHGoods>()
                    .singleRes(R.layout.item_mall_zfb_goods)
                    .viewHolderCreator{ v -> VHGoods(v) }
                    .viewBinder{holder,data,position->holder.bind(data,position==rv.adapter.select())}
                    .itemClick{_,_,position->rv.adapter.select(position)}
                    .createPageAdapter()
            // A click is dropped unless the account field passes its text check, then the name
            // field passes its check, then a goods item is selected. When no item is selected,
            // filterOrElse runs its second lambda and shows the no-selection toast instead.
            val clicks: Observable<Unit> = findViewById<Button>(R.id.btnSetSubmit).clicksNDBL(this@MallWithdrawalsZFBFragment)
                    .filterForCheckTextViewTextNotNull(this@MallWithdrawalsZFBFragment,findViewById<EditText>(R.id.etMallZFBAccount))
                    .filterForCheckTextViewTextNotNull(this@MallWithdrawalsZFBFragment,findViewById<EditText>(R.id.etMallZFBName))
                    .filterOrElse(Predicate<Unit>{
                        // a goods item must be selected (-1 means none)
                        val adapterSelect=getView()!!.findViewById<RecyclerView>(R.id.rvMallGoodsDetails).adapter.select()
                        adapterSelect > -1},{this@MallWithdrawalsZFBFragment.showToast(R.string.mall_withdrawals_zfb_goods_select_null)})
            // The field text is read inside the subscriber, so each submit sends what the user has
            // typed at the moment of that click.
            clicks.subscribe{
                val account=findViewById<EditText>(R.id.etMallZFBAccount).text.toString()
                val name=findViewById<EditText>(R.id.etMallZFBName).text.toString()
                val adapter=findViewById<RecyclerView>(R.id.rvMallGoodsDetails).adapter as PageAdapter<MallService.Goods, VHGoods>
                // The selection filter guarantees select() is above -1 here, so getItem
                // receives a valid index.
                val goods: MallService.Goods =adapter.getItem(adapter.select())
                // Sends the selected goods' count and money with the account and name. Progress is
                // shown before the call and hidden once results are observed on the main thread.
                // Any error goes to handleRxRetrofitError1 and does not navigate.
                createServices(MallService::class.java)
                        .showProgress(this@MallWithdrawalsZFBFragment)
                        .callNetData { it.mallWithdrawalsZFB(account,name,goods.count,goods.money)}
                        .observeOnAndroidMain()
                        .hideProgress(this@MallWithdrawalsZFBFragment)
                        .subscribe({
                            setSubmitOK()
                            showToast(R.string.mall_withdrawals_zfb_submit_ok_toast)
                            startFragment(MallOrderFragment::class.java)
                            setSubmitOK()
                        },{handleRxRetrofitError1(it)})
            }
        }
    }

    /**
     * Requests the goods list with the "alipay" argument. On the main thread it appends the result
     * to the grid's adapter and then reports loadOk(true). Any failure is passed to loadError,
     * leaving the grid empty.
     */
    override fun onLoadStart(loadOk: (Boolean) -> Unit, loadError: (Throwable?) -> Unit) {
        createServices(MallService::class.java)
                .callNetData{it.getGoodsList("alipay")}
                .observeOnAndroidMain()
                .subscribe({
                    val adapter=view!!.findViewById<RecyclerView>(R.id.rvMallGoodsDetails).adapter as PageAdapter<MallService.Goods, VHGoods>
                    adapter.addPageX(it)
                    loadOk(true)
                },{loadError(it)})
    }



}
