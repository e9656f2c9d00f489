/*
 * Builds a ListAdapter or PageAdapter for a RecyclerView from settings collected by fluent setter
 * calls. Every setter stores a lambda or value in a private field and returns the same Creator, so
 * calls can be chained in any order before a create method is called. createListAdapter and
 * createPageAdapter first fill in a default item-view source, then pick a constructor from the
 * item-view, holder-creator and binder fields that are set. The matching apply method then copies
 * the optional settings onto the new adapter. The Creator keeps its fields afterwards, so it can
 * build further adapters that share the same callbacks.
 */
package com.bradarix.applibs.adapter.rv

import android.support.v7.widget.RecyclerView
import android.util.AndroidException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bradarix.framework.adapter.recycleview.BaseListAdapter
import com.bradarix.framework.adapter.recycleview.BasePageRecycleViewAdapter
import com.bradarix.framework.page.Page

/**
 * D is the item data type and VH the view holder type shared by every adapter this builder
 * produces.
 */
@Suppress("unused")
class Creator<D, VH : RecyclerView.ViewHolder> {
    /**
     * Starts at 0, and ensureSingleItemView treats both null and 0 as "no layout resource given".
     */
    private var singleRes: Int? = 0
    private var singleView: View? = null

    /**
     * Item-view source that returns a layout resource id per view type; when both sources are set,
     * the create methods prefer this one over itemViewCreator2.
     */
    private var itemViewCreator1: BaseListAdapter.ViewHolderItemViewFromCreator? = null
    private var itemViewCreator2: BaseListAdapter.ViewHolderItemViewCreator? = null

    /**
     * Holder factory and plain binder; a holder factory is required, and binder takes precedence
     * over binder1 and binder2 when more than one is set.
     */
    private var creator: BaseListAdapter.ViewHolderCreator<VH>? = null
    private var binder: BaseListAdapter.ViewHolderBinder<VH, D>? = null

    /**
     * Binder variants that also receive the adapter itself: binder1 is used only by
     * createListAdapter and binder2 only by createPageAdapter.
     */
    private var binder1: ((VH, D, Int, ListAdapter<D, VH>) -> Unit)? = null
    private var binder2: ((VH, D, Int, PageAdapter<D, VH>) -> Unit)? = null

    private var convert: BaseListAdapter.ViewTypeConvert<D>? = null
    private var convert1: ((D, Int, Int, ListAdapter<D, VH>) -> Int)? = null
    private var convert2: ((D, Int, Int, PageAdapter<D, VH>) -> Int)? = null

    private var itemClick: BaseListAdapter.OnItemClickListener<VH, D>? = null

    /**
     * Optional state-view factories; the apply methods copy a factory onto the adapter only when
     * it is non-null.
     */
    private var loadingViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)? = null
    private var loadNoDataViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)? =
        null
    private var loadErrorViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)? =
        null
    private var loadMoreLoadingViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)? =
        null
    private var loadMoreLoadFinishViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)? =
        null
    private var loadMoreLoadErrorViewCreator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)? =
        null

    /**
     * Callbacks handed the error view and the throwable, which may be null.
     */
    private var loadErrorViewShowTrCallBack: ((View, Throwable?) -> Unit)? = null
    private var loadMoreLoadErrorViewShowTrCallBack: ((View, Throwable?) -> Unit)? = null

    /**
     * Initial content: firstDatas goes only to a list adapter, and firstPage and loadMore only to
     * a page adapter.
     */
    private var firstDatas: List<D>? = null
    private var firstPage: Page<D>? = null
    private var loadMore: BasePageRecycleViewAdapter.OnLoadMoreListener<D>? = null

    /**
     * Makes every view type inflate the same layout; ensureSingleItemView turns it into an
     * item-view source only if itemViewCreator1 is still unset.
     */
    fun singleRes(res: Int): Creator<D, VH> {
        singleRes = res
        return this
    }

    fun singleView(v: View): Creator<D, VH> {
        singleView = v
        return this
    }

    /**
     * Maps a view type to a layout resource id, replacing any earlier resource-based source,
     * including one made from singleRes.
     */
    fun itemViewCreator(creator: (viewType: Int) -> Int): Creator<D, VH> {
        itemViewCreator1 = object : BaseListAdapter.ViewHolderItemViewFromCreator {
            override fun createItemViewFromRes(viewType: Int): Int {
                return creator(viewType)
            }
        }
        return this
    }

    /**
     * Builds the item View directly from the parent and view type; it is used only when no
     * resource-based source exists.
     */
    fun itemViewCreator(creator: (parent: ViewGroup, viewType: Int) -> View): Creator<D, VH> {
        itemViewCreator2 = object : BaseListAdapter.ViewHolderItemViewCreator {
            override fun createItemView(parent: ViewGroup, viewType: Int): View {
                return creator(parent, viewType)
            }
        }
        return this
    }

    fun viewHolderCreator(creator: (itemView: View, viewType: Int) -> VH): Creator<D, VH> {
        this.creator = object : BaseListAdapter.ViewHolderCreator<VH> {
            override fun createViewHolder(itemView: View, viewType: Int): VH =
                creator(itemView, viewType)
        }
        return this
    }

    /**
     * Overload for single-type lists: the wrapper drops the viewType argument before calling the
     * lambda.
     */
    fun viewHolderCreator(creator: (itemView: View) -> VH): Creator<D, VH> {
        this.creator = object : BaseListAdapter.ViewHolderCreator<VH> {
            override fun createViewHolder(itemView: View, viewType: Int): VH = creator(itemView)
        }
        return this
    }


    fun viewBinder(creator: (holder: VH, data: D, position: Int) -> Unit): Creator<D, VH> {
        binder = object : BaseListAdapter.ViewHolderBinder<VH, D> {
            override fun binder(holder: VH, data: D, position: Int) {
                creator(holder, data, position)
            }
        }
        return this
    }

    /**
     * Stored as a raw lambda, not wrapped, because the ListAdapter constructor takes the
     * four-argument function type directly.
     */
    fun viewBinder1(creator: (holder: VH, data: D, position: Int, listAdapter: ListAdapter<D, VH>) -> Unit): Creator<D, VH> {
        binder1 = creator
        return this
    }

    fun viewBinder2(creator: (holder: VH, data: D, position: Int, listAdapter: PageAdapter<D, VH>) -> Unit): Creator<D, VH> {
        binder2 = creator
        return this
    }

    /**
     * The wrapper forwards its three arguments to the lambda in the same order.
     */
    fun viewTypeConvert(creator: (data: D, position: Int, sourceViewType: Int) -> Int): Creator<D, VH> {
        convert = object : BaseListAdapter.ViewTypeConvert<D> {
            override fun convert(data: D, position: Int, sourceDataIndex: Int): Int {
                return creator(data, position, sourceDataIndex)
            }
        }
        return this
    }

    fun itemClick(creator: (holder: VH, data: D, position: Int) -> Unit): Creator<D, VH> {
        itemClick = object : BaseListAdapter.OnItemClickListener<VH, D> {
            override fun onItemClick(viewHolder: VH, data: D, position: Int) {
                creator(viewHolder, data, position)
            }
        }
        return this
    }


    /**
     * Passing null clears a factory set earlier, so the adapter keeps whatever default view it
     * already has.
     */
    fun loadingVCreator(creator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)?): Creator<D, VH> {
        loadingViewCreator = creator
        return this
    }

    fun loadNoDataVCreator(creator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)?): Creator<D, VH> {
        this.loadNoDataViewCreator = creator
        return this
    }

    fun loadErrorVCreator(creator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)?): Creator<D, VH> {
        this.loadErrorViewCreator = creator
        return this
    }

    /**
     * The lambda runs at once, during this call, and not when the adapter is created, so the list
     * is taken as it stands now.
     */
    fun firstDatas(firstData: () -> List<D>?): Creator<D, VH> {
        this.firstDatas = firstData()
        return this
    }

    // PageAdapter

    fun loadMoreLoadingVCreator(creator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)?): Creator<D, VH> {
        // Load-more footer factories, copied only by applyPageAdapter.
        this.loadMoreLoadingViewCreator = creator
        return this
    }

    fun loadMoreLoadErrorVCreator(creator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)?): Creator<D, VH> {
        this.loadMoreLoadErrorViewCreator = creator
        return this
    }

    fun loadMoreLoadFinishVCreator(creator: ((inflater: LayoutInflater, parent: ViewGroup) -> View)?): Creator<D, VH> {
        this.loadMoreLoadFinishViewCreator = creator
        return this
    }

    fun loadMore(creator: (lastData: Page<D>) -> Unit): Creator<D, VH> {
        this.loadMore = object : BasePageRecycleViewAdapter.OnLoadMoreListener<D> {
            override fun onLoadMore(lastData: Page<D>) {
                creator(lastData)
            }
        }
        return this
    }

    /**
     * Like firstDatas, the page is evaluated immediately and stored.
     */
    fun firstPage(firstPage: () -> Page<D>?): Creator<D, VH> {
        this.firstPage = firstPage()
        return this
    }


    fun loadErrorViewShowTr(callback: ((View, Throwable?) -> Unit)?): Creator<D, VH> {
        this.loadErrorViewShowTrCallBack = callback
        return this
    }

    fun loadMoreLoadErrorViewShowTr(callback: ((View, Throwable?) -> Unit)?): Creator<D, VH> {
        this.loadMoreLoadErrorViewShowTrCallBack = callback
        return this
    }

    /**
     * Runs at the start of both create methods and only fills sources that are still null, so
     * explicit itemViewCreator calls always win over singleRes and singleView.
     */
    private fun ensureSingleItemView() {
        // The wrapper reads singleRes each time it is called, so a later singleRes call also
        // changes layouts for adapters that were already built.
        if (itemViewCreator1 == null && singleRes != null && singleRes != 0) {
            itemViewCreator1 = object : BaseListAdapter.ViewHolderItemViewFromCreator {
                override fun createItemViewFromRes(viewType: Int): Int {
                    return singleRes!!
                }
            }
        }
        // Every call returns the one stored View instance, whatever the parent or view type.
        if (itemViewCreator2 == null && singleView != null) {
            itemViewCreator2 = object : BaseListAdapter.ViewHolderItemViewCreator {
                override fun createItemView(parent: ViewGroup, viewType: Int): View {
                    return singleView!!
                }
            }
        }
    }

    @Throws
    fun createListAdapter(): ListAdapter<D, VH> {
        ensureSingleItemView()
        // The fields are copied to locals so that the null checks below smart-cast to non-null
        // types.
        val creator = creator
        val binder = binder
        val binder1 = binder1
        val itemViewCreator1 = itemViewCreator1
        val itemViewCreator2 = itemViewCreator2

        // Tried in order: binder, then binder1, and within each the resource source, then the View
        // source. Example: with viewHolderCreator, viewBinder and singleRes(layout) set, the first
        // branch builds ListAdapter(resource source, creator, binder). Any combination that falls
        // through yields null, which becomes an AndroidException.
        return when {
            creator != null && binder != null -> when {
                itemViewCreator1 != null -> ListAdapter(itemViewCreator1, creator, binder).let {
                    applyListAdapter(it)
                }
                itemViewCreator2 != null -> ListAdapter(itemViewCreator2, creator, binder).let {
                    applyListAdapter(it)
                }

                else -> null
            }
            // Reached only when binder is null, so a binder1 given together with viewBinder is
            // ignored.
            creator != null && binder1 != null -> when {
                itemViewCreator1 != null -> ListAdapter(itemViewCreator1, creator, binder1).let {
                    applyListAdapter(it)
                }
                itemViewCreator2 != null -> ListAdapter(itemViewCreator2, creator, binder1).let {
                    applyListAdapter(it)
                }

                else -> null
            }
            else -> null
        } ?: throw AndroidException("参数还未设置完毕")
    }

    /**
     * Works the same way as createListAdapter, but with binder2 as the fallback binder and
     * applyPageAdapter for the optional settings.
     */
    @Throws
    fun createPageAdapter(): PageAdapter<D, VH> {
        ensureSingleItemView()
        val creator = creator
        val binder = binder
        val binder2 = binder2
        val itemViewCreator1 = itemViewCreator1
        val itemViewCreator2 = itemViewCreator2
        return when {
            creator != null && binder != null -> when {
                itemViewCreator1 != null -> PageAdapter(itemViewCreator1, creator, binder).let {
                    applyPageAdapter(it)
                }
                itemViewCreator2 != null -> PageAdapter(itemViewCreator2, creator, binder).let {
                    applyPageAdapter(it)
                }
                else -> null
            }
            // Reached only when binder is null; binder1 is never considered for page adapters.
            creator != null && binder2 != null -> when {
                itemViewCreator1 != null -> PageAdapter(itemViewCreator1, creator, binder2).let {
                    applyPageAdapter(it)
                }
                itemViewCreator2 != null -> PageAdapter(itemViewCreator2, creator, binder2).let {
                    applyPageAdapter(it)
                }
                else -> null
            }
            else -> null
        } ?: throw AndroidException("参数还未设置完毕")
    }

    /**
     * Adds the list-only optional settings to a freshly built adapter and returns that same
     * adapter.
     */
    private fun applyListAdapter(adapter: ListAdapter<D, VH>): ListAdapter<D, VH> {
        // Passed even when null, so the adapter's converter and click listener always match this
        // builder, unlike the view factories below, which are applied only when set.
        adapter.setViewTypeConvert(convert)
        convert1?.let {
            adapter.setViewTypeConvert(it)
        }
        adapter.setOnItemClickListener(itemClick)

        // The data list is set before the view factories are assigned.
        firstDatas?.let {
            adapter.setDatas(it)
        }

        // A null field leaves the adapter's own factory in place instead of clearing it.
        loadingViewCreator?.let {
            adapter.loadingViewCreator = it
        }
        loadErrorViewCreator?.let {
            adapter.loadErrorViewCreator = it
        }
        loadNoDataViewCreator?.let {
            adapter.loadNoDataViewCreator = it
        }
        loadErrorViewShowTrCallBack?.let {
            adapter.loadErrorViewShowTrCallBack = it
        }
        return adapter
    }

    /**
     * Does what applyListAdapter does, plus the paging settings: load-more listener, first page
     * and load-more footer views.
     */
    private fun applyPageAdapter(adapter: PageAdapter<D, VH>): PageAdapter<D, VH> {
        adapter.setViewTypeConvert(convert)
        convert2?.let {
            adapter.setViewTypeConvert(it)
        }
        adapter.setOnItemClickListener(itemClick)
        // The load-more listener is passed even when null, in the same way as the click listener.
        adapter.setOnLoadMoreListener(loadMore)
        // Skipped when firstPage is null, which leaves the adapter with whatever initial page it
        // already has.
        firstPage?.let {
            adapter.setFirstPage(it)
        }

        loadingViewCreator?.let {
            adapter.loadingViewCreator = it
        }
        loadErrorViewCreator?.let {
            adapter.loadErrorViewCreator = it
        }
        loadNoDataViewCreator?.let {
            adapter.loadNoDataViewCreator = it
        }


        // These three factories, and the load-more error callback below, are applied only here, so
        // they have no effect on a list adapter.
        loadMoreLoadingViewCreator?.let {
            adapter.loadMoreLoadingViewCreator = it
        }
        loadMoreLoadFinishViewCreator?.let {
            adapter.loadMoreLoadFinishViewCreator = it
        }
        loadMoreLoadErrorViewCreator?.let {
            adapter.loadMoreLoadErrorViewCreator = it
        }

        loadErrorViewShowTrCallBack?.let {
            adapter.loadErrorViewShowTrCallBack = it
        }
        loadMoreLoadErrorViewShowTrCallBack?.let {
            adapter.loadMoreLoadErrorViewShowTrCallBack = it
        }
        return adapter
    }
}
