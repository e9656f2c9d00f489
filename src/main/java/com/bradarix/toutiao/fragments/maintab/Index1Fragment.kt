/*
 * Shows a list of 1000 generated news items and turns scrolling into an income display. As the
 * user scrolls past items not reached before, it sums their worth values and feeds the sum to an
 * income progress view. When that view's animation finishes, a text view fades in, glides to the
 * centre of the content area and fades out. onViewCreated sets up the list and its scroll
 * listener, which drives calculateIncome, which in turn drives startAddOneAnim. Each of these
 * looks views up through getView(), so the view must still exist when they run.
 */
package com.bradarix.toutiao.fragments.maintab

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.adapter.rv.ListAdapter
import com.bradarix.applibs.utils.addAnimationEndListener
import com.bradarix.applibs.utils.setAB
import com.bradarix.framework.widget.RecycleViewDivider
import com.bradarix.toutiao.entity.News
import com.bradarix.toutiao.fragments.MainTabBaseFragment
import com.bradarix.toutiao.widget.IndexIncomeView

class Index1Fragment : MainTabBaseFragment() {

    var nowWorth = 0

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_index_1, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Move the toolbar content from the layout into the toolbar itself
        getView().findViewById<Toolbar>(R.id.toolbar).addView(getView().findViewById<RelativeLayout>(R.id.toolbar_content).also {
            (it.parent as ViewGroup).removeView(it)
        })
        setAB(getView().findViewById<Toolbar>(R.id.toolbar))
        // Pull-to-refresh is switched off, so the layout is used only as a container.
        getView().findViewById<SwipeRefreshLayout>(R.id.f_index_srl).isEnabled = false
        // The progress view's range is 0 to 100, while the summed worth can grow past that. For
        // example, scrolling through 60 items gives a sum of 120.
        getView().findViewById<IndexIncomeView>(R.id.iiv).max = 100
        getView().findViewById<RecyclerView>(R.id.f_index_rv_news).run {
            adapter =
                ListAdapter.Creator<News, VHNew>()
                    .itemViewCreator { _ -> R.layout.item_index_new_type1 }
                    .viewHolderCreator { v, t -> VHNew(v) }
                    .viewBinder { vh, n, i -> vh.tv.text = n.name;Log.d("AAA",n.name) }
                    .firstDatas { firstNews() }
                    .create()
            addItemDecoration(RecycleViewDivider(context, LinearLayoutManager.VERTICAL, 2, resources.getColor(android.R.color.transparent)))
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Holds the highest last-visible position reached so far. Starting at 0 means
                // position 0 alone never triggers a recalculation.
                var currentContIndex = 0
                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }

                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Because of the greater-than check, -1 from an empty list and scrolling back
                    // up both leave the income unchanged.
                    val position =
                        (recyclerView!!.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    // Only recalculate when scrolling reaches items not seen before
                    if (position > currentContIndex) {
                        currentContIndex = position
                        calculateIncome(currentContIndex)
                    }
                }
            })
        }
    }

    /**
     * Recomputes the total from item 0 through index inclusive rather than adding only the new
     * items. For index 4, items 1 to 5 give 1+2+3+4+0 = 10. For index 9, the total is 20.
     */
    fun calculateIncome(index: Int) {
        val worth = getView().findViewById<RecyclerView>(R.id.f_index_rv_news).run {
            (adapter as ListAdapter<News, VHNew>).run {
                IntProgression.fromClosedRange(0, index, 1).sumBy { getItem(it).worth }
            }
        }
        // The lambda runs when the progress animation ends, so the text animation follows each
        // progress update.
        getView().findViewById<IndexIncomeView>(R.id.iiv).setProgressForAnimByWorth(worth, {
            startAddOneAnim()
        })
    }

    /**
     * Keeps the running animator set so the next call can cancel it.
     */
    var anim : Animator? = null

    fun startAddOneAnim(){
        // Cancelling first stops two sets from driving the same view at once.
        anim?.cancel()
        // Start and target positions are computed once and cached in the view's tag
        val va = (getView().findViewById<TextView>(R.id.tv).tag ?: (VHAnim(getView().findViewById<TextView>(R.id.tv).x,getView().findViewById<TextView>(R.id.tv).y,(getView().findViewById<RelativeLayout>(R.id.content_index).measuredWidth-getView().findViewById<TextView>(R.id.tv).measuredWidth)/2f,(getView().findViewById<RelativeLayout>(R.id.content_index).measuredHeight-getView().findViewById<TextView>(R.id.tv).measuredHeight)/2f).apply { getView().findViewById<TextView>(R.id.tv).tag = this })) as VHAnim
        val anim1 = ObjectAnimator.ofFloat(getView().findViewById<TextView>(R.id.tv),"alpha",0f,1f)
        val animX = ObjectAnimator.ofFloat(getView().findViewById<TextView>(R.id.tv),"X",va.x,va.tx).apply { duration = 500 }
        val animY = ObjectAnimator.ofFloat(getView().findViewById<TextView>(R.id.tv),"Y",va.y,va.ty).apply { duration = 500 }
        val anim4 = ObjectAnimator.ofFloat(getView().findViewById<TextView>(R.id.tv),"alpha",1f,0f).apply { duration = 500 }
        // Sequence: fade in with the default duration, then X and Y move together for 500 ms, then
        // fade out over 500 ms.
        val animatorSet = AnimatorSet()
        animatorSet.play(anim1).before(animX)
        animatorSet.play(animX).with(animY)
        animatorSet.play(anim4).after(animY)
        // Moves the view back to its cached start point so the next run begins from the same
        // place. It is left fully transparent there.
        animatorSet.addAnimationEndListener {
            getView().findViewById<TextView>(R.id.tv).x = va.x
            getView().findViewById<TextView>(R.id.tv).y = va.y
        }
        animatorSet.start()
        anim = animatorSet
    }

    /**
     * Builds item n with worth n % 5, so worth repeats 1,2,3,4,0 and every five consecutive items
     * add up to 10.
     */
    fun firstNews() = (1..1000).map {
        News().apply {
            name = "这是第${it}条新闻"
            worth = it % 5
        }
    }

    /**
     * Holds the text view that the list's binder fills with each news name.
     */
    class VHNew(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv = itemView.findViewById<TextView>(R.id.i_index_news_name)
    }

    /**
     * Stores the text view's start x and y and the target tx and ty that centre it in
     * content_index. These come from measured sizes on the first run and are then reused.
     */
    class VHAnim(var x :Float,var y:Float,var tx:Float,var ty:Float)
}
