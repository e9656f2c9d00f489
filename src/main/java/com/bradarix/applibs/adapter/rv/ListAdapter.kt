/*
 * Extends a list adapter base with a load-state row whose loading, no-data and error panels can be
 * replaced by caller-supplied views. It also remembers the throwable behind a load error so a
 * callback can show it. Item views, view holders and binding come from creator objects passed to a
 * constructor or assembled by the nested Creator builder. setStateLoadedError sets the throwable,
 * and onStateChange clears it on every transition except loading to loaded-with-error. The error
 * callback reads it whenever the load-state row is bound in the error state.
 */
package com.bradarix.applibs.adapter.rv

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bradarix.framework.adapter.recycleview.BaseListAdapter

open class ListAdapter<D, VH : RecyclerView.ViewHolder> : BaseListAdapter<LoadStateViewHolder, D, VH> {
    /**
     * Throwable for the current load error, handed to loadErrorViewShowTrCallBack; it is null when
     * none was given or after a state change that cleared it.
     */
    var loadErrorTr: Throwable? = null
    /**
     * 加载状态视图创建者
     */
    var loadingViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)? = null
        /**
         * 加载状态视图创建者回调
         * 返回的view 将被插入至loading View
         */
        get() = field
        /**
         * 无数据状态视图创建者
         */
    var loadNoDataViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)? = null
        /**
         * 无数据状态视图创建者回调
         *返回的view 将被插入至loadNoData View
         */
        get() = field
        /**
         * 加载错误状态视图创建者
         */
    var loadErrorViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)? = null
        /**
         * 加载错误状态视图创建者回调
         * 返回的view 将被插入至loadError View
         */
        get() = field
        /**
         * 加载错误状态视图被显示回调， 可根据此回调方法调用在此错误视图设置异常信息等信息
         */
    var loadErrorViewShowTrCallBack: ((view: View, tr: Throwable?) -> Unit)? = null

    /**
     * These two pass ready-made binder objects to the base class; the next two take a lambda that
     * also receives this adapter.
     */
    constructor(itemViewCreator: ViewHolderItemViewCreator, creator: ViewHolderCreator<VH>, binder: ViewHolderBinder<VH, D>) : super(itemViewCreator, creator, binder)
    constructor(itemViewCreator: ViewHolderItemViewFromCreator, creator: ViewHolderCreator<VH>, binder: ViewHolderBinder<VH, D>) : super(itemViewCreator, creator, binder)
    constructor(itemViewCreator: ViewHolderItemViewCreator, creator: ViewHolderCreator<VH>, binder: (holder: VH, data: D, position: Int, adp: ListAdapter<D, VH>) -> Unit) {
        super.setViewHolderItemViewCreator(itemViewCreator)
        super.setViewHolderCreator(creator)
        // Wraps the four-argument lambda in a ViewHolderBinder so the base class can call it with
        // three arguments, supplying this adapter as the fourth.
        super.setViewHolderBinder(object : ViewHolderBinder<VH, D> {
            override fun binder(holder: VH, data: D, position: Int) {
                binder(holder, data, position, this@ListAdapter)
            }

        })
    }

    constructor(itemViewCreator: ViewHolderItemViewFromCreator, creator: ViewHolderCreator<VH>, binder: (holder: VH, data: D, position: Int, adp: ListAdapter<D, VH>) -> Unit) {
        super.setViewHolderItemViewCreator(itemViewCreator)
        super.setViewHolderCreator(creator)
        super.setViewHolderBinder(object : ViewHolderBinder<VH, D> {
            override fun binder(holder: VH, data: D, position: Int) {
                binder(holder, data, position, this@ListAdapter)
            }

        })
    }

    /**
     * Each creator is called with its target container as parent. A non-null result replaces that
     * container's default children, while a null creator or result leaves the layout_load_state
     * content as inflated.
     */
    override fun onCreateLoadStateViewHolder_(parent: ViewGroup): LoadStateViewHolder {
        val lsvh = LoadStateViewHolder(parent)
        val inflater = LayoutInflater.from(parent.context)
        val customLoading = loadingViewCreator?.invoke(inflater, lsvh.loading)
        val customLoadNoData = loadNoDataViewCreator?.invoke(inflater, lsvh.loadNoData)
        val customLoadError = loadErrorViewCreator?.invoke(inflater, lsvh.loadError)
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
        holder.onBindLoadState(loadState)
        // 1: loaded with error
        if (loadState == STATE_LOADED_ERROR && holder.loadError.childCount > 0) {
            loadErrorViewShowTrCallBack?.invoke(holder.loadError.getChildAt(0), loadErrorTr)
        }
    }

    fun setStateLoadedError(tr: Throwable?) {
        // Stored before the base call so that, if the base change reaches onStateChange as loading
        // to loaded-with-error, the throwable is kept; from any other old state it is cleared.
        loadErrorTr = tr
        super.setStateLoadedError()
    }

    override fun onStateChange(oldState: Int, newState: Int) {
        super.onStateChange(oldState, newState)
        // keep the error only for the change loading (0) -> loaded with error (1)
        if (oldState != STATE_LOADING || newState != STATE_LOADED_ERROR)
            loadErrorTr = null
    }

    override fun setViewTypeConvert(convert: ViewTypeConvert<D>?) {
        super.setViewTypeConvert(convert)
    }

    /**
     * Lambda form of the view type converter, wrapped so the lambda also receives this adapter.
     */
    fun setViewTypeConvert(convert: (data: D, adpPosition: Int, viewType: Int, adp: ListAdapter<D, VH>) -> Int) {
        super.setViewTypeConvert(object : ViewTypeConvert<D> {
            override fun convert(data: D, adpPosition: Int, viewType: Int): Int {
                return convert(data, adpPosition, viewType, this@ListAdapter)
            }
        })
    }

    /**
     * Fluent builder in which every setter forwards to an inner Creator from the same package and
     * returns this for chaining; create builds the adapter from whatever was set.
     */
    open class Creator<D, VH : RecyclerView.ViewHolder> {
        private val creator = com.bradarix.applibs.adapter.rv.Creator<D, VH>()
        fun singleRes(res: Int): Creator<D, VH> {
            creator.singleRes(res)
            return this
        }

        fun singleView(v: View): Creator<D, VH> {
            creator.singleView(v)
            return this
        }

        fun itemViewCreator(creator: (viewType: Int) -> Int): Creator<D, VH> {
            this.creator.itemViewCreator(creator)
            return this
        }

        fun itemViewCreator(creator: (parent: ViewGroup, viewType: Int) -> View): Creator<D, VH> {
            this.creator.itemViewCreator(creator)
            return this
        }

        fun viewHolderCreator(creator: (itemView: View, viewType: Int) -> VH): Creator<D, VH> {
            this.creator.viewHolderCreator(creator)
            return this
        }

        fun viewBinder(creator: (holder: VH, data: D, adpPosition: Int) -> Unit): Creator<D, VH> {
            this.creator.viewBinder(creator)
            return this
        }

        fun viewTypeConvert(creator: (data: D, adpPosition: Int, sourcePosition: Int) -> Int): Creator<D, VH> {
            this.creator.viewTypeConvert(creator)
            return this
        }

        fun itemClick(creator: (holder: VH, data: D, position: Int) -> Unit): Creator<D, VH> {
            this.creator.itemClick(creator)
            return this
        }

        fun firstDatas(firstData: () -> List<D>): Creator<D, VH> {
            creator.firstDatas(firstData)
            return this
        }

        open fun create(): ListAdapter<D, VH> {
            return creator.createListAdapter()
        }
    }
}
