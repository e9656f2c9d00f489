/*
 * Builds a paged RecyclerView adapter on top of BasePageRecycleViewAdapter, adding replaceable
 * views for the whole-list loading, no-data and error states and for a load-more footer. The
 * optional view creators run once, when the state holder or the footer is built, and any non-null
 * view they return replaces the default children of its container. Throwables given to the error
 * setters are kept in fields and passed to the show callbacks when the error state is bound, so
 * the setter must run before that bind. The nested Creator is a fluent builder that forwards every
 * setting to the package-level Creator, which constructs the adapter.
 */
package com.bradarix.applibs.adapter.rv

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.belmemex.toutiao.applibs.R

import com.bradarix.framework.adapter.recycleview.BaseListAdapter
import com.bradarix.framework.adapter.recycleview.BasePageRecycleViewAdapter
import com.bradarix.framework.page.Page

/**
 * 带加载状态页和加载更多视图的分页 Adapter，可通过 [Creator] 构建。
 */
class PageAdapter<D, VH : RecyclerView.ViewHolder> : BasePageRecycleViewAdapter<LoadStateViewHolder, D, VH> {

    constructor(
        itemViewCreator: BaseListAdapter.ViewHolderItemViewCreator,
        creator: BaseListAdapter.ViewHolderCreator<VH>,
        binder: BaseListAdapter.ViewHolderBinder<VH, D>
    ) : super(itemViewCreator, creator, binder)

    /**
     * Overload that takes a Kotlin lambda, which also receives the adapter, and wraps it in a
     * ViewHolderBinder. The four-argument call inside the override resolves to the constructor
     * parameter, not to the three-argument override itself.
     */
    constructor(
        itemViewCreator: BaseListAdapter.ViewHolderItemViewCreator,
        creator: BaseListAdapter.ViewHolderCreator<VH>,
        binder: (VH, D, Int, PageAdapter<D, VH>) -> Unit
    ) : super() {
        super.setViewHolderItemViewCreator(itemViewCreator)
        super.setViewHolderCreator(creator)
        super.setViewHolderBinder(object : BaseListAdapter.ViewHolderBinder<VH, D> {
            // this@PageAdapter is required because a bare this here would be the anonymous binder
            // object.
            override fun binder(holder: VH, data: D, position: Int) = binder(holder, data, position, this@PageAdapter)
        })
    }

    constructor(
        itemViewFromCreator: BaseListAdapter.ViewHolderItemViewFromCreator,
        creator: BaseListAdapter.ViewHolderCreator<VH>,
        binder: BaseListAdapter.ViewHolderBinder<VH, D>
    ) : super(itemViewFromCreator, creator, binder)

    /**
     * Same wrapping as the lambda overload above, but item views come from a
     * ViewHolderItemViewFromCreator.
     */
    constructor(
        itemViewFromCreator: BaseListAdapter.ViewHolderItemViewFromCreator,
        creator: BaseListAdapter.ViewHolderCreator<VH>,
        binder: (VH, D, Int, PageAdapter<D, VH>) -> Unit
    ) : super() {
        super.setViewHolderItemViewCreator(itemViewFromCreator)
        super.setViewHolderCreator(creator)
        super.setViewHolderBinder(object : BaseListAdapter.ViewHolderBinder<VH, D> {
            override fun binder(holder: VH, data: D, position: Int) = binder(holder, data, position, this@PageAdapter)
        })
    }

    //<editor-fold desc="可用于定制个性化的各种 page 相关的state view">
    /**
     * 创建加载中的状态布局，返回 null 时保留默认布局
     *
     * (inflater, parent) -> View
     */
    var loadingViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View?)? = null

    /**
     * 创建无数据的状态布局，返回 null 时保留默认布局
     *
     * (inflater, parent) -> View
     */
    var loadNoDataViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View?)? = null

    /**
     * 创建加载失败的状态布局，返回 null 时保留默认布局
     *
     * (inflater, parent) -> View
     */
    var loadErrorViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View?)? = null

    /**
     * 加载失败布局显示时回调，参数为失败布局中的第一个子 View
     * 和通过 setStateLoadedError(tr) 传入的异常
     *
     * (view, tr) -> Unit
     */
    var loadErrorViewShowTrCallBack : ((v: View, tr: Throwable?) -> Unit)? = null
    /**
     * Replaced on every call, including with null, and read only when the error state view is
     * bound.
     */
    private var loadErrorTr: Throwable? = null
    /**
     * The throwable is stored before the base state change, so it is already in place for any bind
     * that follows.
     */
    fun setStateLoadedError(tr: Throwable?){
        loadErrorTr = tr
        super.setStateLoadedError()
    }

    /**
     * (inflater, parent) -> View
     */
    var loadMoreLoadingViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View?)? = null

    /**
     * (inflater, parent) -> View
     */
    var loadMoreLoadErrorViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View?)? = null

    /**
     * (view, tr) -> Unit
     */
    var loadMoreLoadErrorViewShowTrCallBack: ((v: View, tr: Throwable?) -> Unit)? = null
    private var loadMoreLoadErrorTr: Throwable? = null
    /**
     * When firstPage is null, the failure is also reported as a whole-list load error with the
     * same throwable, and then the load-more error state is set as well.
     */
    fun setStateLoadMoreLoadError(tr: Throwable?) {
        loadMoreLoadErrorTr = tr
        if (firstPage == null) {
            // 如果第一页都没有加载成功，那么按加载失败处理
            setStateLoadedError(tr)
        }
        super.setStateLoadMoreLoadError()
    }

    /**
     * (inflater, parent) -> View
     */
    var loadMoreLoadFinishViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View?)? = null
    /**
     * 是否显示自定制的完成加载
     */
    var loadMoreLoadFinishViewIsShowing = true

    /**
     * 是否需要移除 view 当没有更多的内容的时候
     */
    override fun onLoadMoreLoadFinishRemoveLoadMoreView(): Boolean {
        // Always true, whatever the adapter's state or the loadMoreLoadFinishViewIsShowing flag.
        return true
    }
    //</editor-fold>

    override fun onCreateLoadStateViewHolder_(parent: ViewGroup): LoadStateViewHolder {
        // Each creator receives its target container as parent. Its view is then added with
        // addView, so a creator that attaches the view itself (attachToRoot true) causes addView
        // to throw because the child already has a parent.
        val lsvh = LoadStateViewHolder(parent)
        val inflater = LayoutInflater.from(parent.context)
        val customLoading = loadingViewCreator?.invoke(inflater, lsvh.loading)
        val customLoadNoData = loadNoDataViewCreator?.invoke(inflater, lsvh.loadNoData)
        val customLoadError = loadErrorViewCreator?.invoke(inflater, lsvh.loadError)

        // Only non-null results replace defaults; for example, if only loadErrorViewCreator
        // returns a view, loading and no-data keep their default layouts.
        if (customLoading != null) {
            lsvh.loading.removeAllViews()
            lsvh.loading.addView(customLoading)
        }
        if (customLoadNoData != null) {
            lsvh.loadNoData.removeAllViews()
            lsvh.loadNoData.addView(customLoadNoData)
        }
        if (customLoadError != null) {
            lsvh.loadError.removeAllViews()
            lsvh.loadError.addView(customLoadError)
        }
        return lsvh
    }

    override fun onBindLoadStateViewHolder_(holder: LoadStateViewHolder, loadState: Int) {
        // The holder switches its own state first; the error callback below then runs only for the
        // error state.
        holder.onBindLoadState(loadState)
        // 1: 加载失败
        if (loadState == STATE_LOADED_ERROR) {
            // Guards against an empty error container. Otherwise the first child is the custom
            // error view when one was supplied, else the first child of the default layout.
            if (holder.loadError.childCount > 0) {
                // 显示错误
                loadErrorViewShowTrCallBack?.invoke(holder.loadError.getChildAt(0), loadErrorTr)
            }
        }
    }

    /**
     * Wraps the three sections of the load-more footer. Each state method makes exactly one
     * section VISIBLE and sets the other two to GONE.
     */
    class LoadMoreViewHolder(view: View) {

        val loading: ViewGroup = view.findViewById(R.id.l_load_more_ing)
        val loadend: ViewGroup = view.findViewById(R.id.l_load_more_end)
        val loaderror: ViewGroup = view.findViewById(R.id.l_load_more_error)

        /**
         * The initial state shows the same section as loading.
         */
        fun toLoadinit() = toLoading()
        fun toLoading() {
            loading.visibility = View.VISIBLE
            loadend.visibility = View.GONE
            loaderror.visibility = View.GONE
        }

        fun toLoadEnd() {
            loading.visibility = View.GONE
            loadend.visibility = View.VISIBLE
            loaderror.visibility = View.GONE
        }

        fun toLoadError() {
            loading.visibility = View.GONE
            loadend.visibility = View.GONE
            loaderror.visibility = View.VISIBLE
        }

    }

    override fun createLoadMoreView(inflater: LayoutInflater, recyclerView: RecyclerView): View? {
        // Inflated with attachToRoot false. The holder stored in tag lets setLoadMoreLoadState
        // find the sections again later.
        val lmv = inflater.inflate(R.layout.layout_load_more, recyclerView, false)
        lmv.tag = LoadMoreViewHolder(lmv)

        // These lookups return the same container instances the holder keeps, so custom views
        // added here are shown and hidden by the holder's state methods.
        val loading: ViewGroup = lmv.findViewById(R.id.l_load_more_ing)
        val loadend: ViewGroup = lmv.findViewById(R.id.l_load_more_end)
        val loaderror: ViewGroup = lmv.findViewById(R.id.l_load_more_error)
        val customLoadMoreLoading = loadMoreLoadingViewCreator?.invoke(inflater, loading)
        val customLoadMoreLoadFinish = loadMoreLoadFinishViewCreator?.invoke(inflater, loadend)
        val customLoadMoreLoadError = loadMoreLoadErrorViewCreator?.invoke(inflater, loaderror)

        if (customLoadMoreLoading != null) {
            loading.removeAllViews()
            loading.addView(customLoadMoreLoading)
        }
        if (customLoadMoreLoadFinish != null) {
            loadend.removeAllViews()
            loadend.addView(customLoadMoreLoadFinish)
        }
        if (customLoadMoreLoadError != null) {
            loaderror.removeAllViews()
            loaderror.addView(customLoadMoreLoadError)
        }
        return lmv
    }

    /**
     * A null view or a view without a tag is ignored. A tag that is not a LoadMoreViewHolder makes
     * the cast throw ClassCastException.
     */
    override fun setLoadMoreLoadState(loadMoreView: View?, state: Int) {
        if (loadMoreView != null && loadMoreView.tag != null) {
            val lmvh = loadMoreView.tag as LoadMoreViewHolder
            when (state) {
                // LOADED maps to the init state, which shows the loading section, so after a
                // successful page the footer reads as loading. Unknown states leave visibility
                // unchanged.
                STATE_LOAD_MORE_LOADED -> {
                    lmvh.toLoadinit()
                }
                STATE_LOAD_MORE_LOADING -> {
                    lmvh.toLoading()
                }
                STATE_LOAD_MORE_LOADERROR -> {
                    lmvh.toLoadError()
                }
                STATE_LOAD_MORE_LOAD_FINISH -> {
                    lmvh.toLoadEnd()
                }
                else -> {
                }
            }
            // The callback receives the first child of the error section and the throwable stored
            // by setStateLoadMoreLoadError, which is null if that setter was never called.
            if (state == STATE_LOAD_MORE_LOADERROR) {
                if (lmvh.loaderror.childCount > 0) {
                    // 显示错误
                    loadMoreLoadErrorViewShowTrCallBack?.invoke(lmvh.loaderror.getChildAt(0), loadMoreLoadErrorTr)
                }
            }
        }
    }

    /**
     * viewType 配置
     */
    fun setViewTypeConvert(
        convert: (data: D, position: Int, sourceDataIndex: Int, pageViewAdapter: PageAdapter<D, VH>) -> Int
    ) {
        // Wraps the lambda in a ViewTypeConvert that also passes this adapter, the same way the
        // lambda constructors wrap the binder.
        super.setViewTypeConvert(object : BaseListAdapter.ViewTypeConvert<D> {
            override fun convert(data: D,
                                 position: Int, sourceDataIndex: Int) = convert(data, position, sourceDataIndex, this@PageAdapter)
        })
    }

    /**
     * Each setter forwards to the package-level builder and returns this, so calls can be chained
     * before create().
     */
    class Creator<D, VH : RecyclerView.ViewHolder> {
        private val creator = com.bradarix.applibs.adapter.rv.Creator<D, VH>()

        fun singleRes(res: Int): PageAdapter.Creator<D, VH> {
            creator.singleRes(res)
            return this
        }

        fun singleView(v: View): PageAdapter.Creator<D, VH> {
            creator.singleView(v)
            return this
        }

        /**
         * Two overloads: one maps a view type to a layout resource id, the other builds the item
         * View from the parent and the view type.
         */
        fun itemViewCreator(creator: (ViewType: Int) -> Int): PageAdapter.Creator<D, VH> {
            this.creator.itemViewCreator(creator)
            return this
        }

        fun itemViewCreator(creator: (parent: ViewGroup, ViewType: Int) -> View): PageAdapter.Creator<D, VH> {
            this.creator.itemViewCreator(creator)
            return this
        }

        fun viewHolderCreator(creator: (itemView: View, ViewType: Int) -> VH): PageAdapter.Creator<D, VH> {
            this.creator.viewHolderCreator(creator)
            return this
        }

        fun viewBinder(creator: (holder: VH, data: D, position: Int) -> Unit): PageAdapter.Creator<D, VH> {
            this.creator.viewBinder(creator)
            return this
        }

        fun viewTypeConvert(creator: (data: D, position: Int, sourceDataIndex: Int) -> Int): PageAdapter.Creator<D, VH> {
            this.creator.viewTypeConvert(creator)
            return this
        }

        fun itemClick(creator: (holder: VH, data: D, position: Int) -> Unit): PageAdapter.Creator<D, VH> {
            this.creator.itemClick(creator)
            return this
        }

        fun loadMore(creator: (page: Page<D>?) -> Unit): Creator<D, VH> {
            this.creator.loadMore(creator)
            return this
        }

        fun firstPage(firstPage: () -> Page<D>?): Creator<D, VH> {
            this.creator.firstPage(firstPage)
            return this
        }

        fun create(): PageAdapter<D, VH> {
            // Construction is left entirely to the wrapped builder's createPageAdapter.
            return creator.createPageAdapter()
        }
    }
}
