/*
 * Keeps a RecyclerView adapter's items as pages sorted by page index and drives a load-more footer
 * at the end of the list. setFirstPage resets the pages, addPage inserts or replaces a page and
 * splices its items into the parent list, and removePage takes them out again. The parent's plain
 * data methods throw, so items have to arrive through the page methods. When the adapter is
 * attached with a LinearLayoutManager, it adds the footer and a scroll listener; when scrolling
 * stops on the last item, it marks loading and, 300 ms later, passes the current last page to the
 * listener. Each load-more state change goes through setLoadMoreLoadState_, which updates the
 * subclass's footer view and may drop the footer once loading is finished.
 */
package com.bradarix.framework.adapter.recycleview;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;

import com.bradarix.framework.page.Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BasePageRecycleViewAdapter<LSVH extends BaseLoadStateAdapter.BaseLoadStateViewHolder, D, VH extends RecyclerView.ViewHolder> extends BaseListAdapter<LSVH, D, VH> {

    protected static final int STATE_LOAD_MORE_LOADED = 0;//未加载（正常状态，可上拉加载
    protected static final int STATE_LOAD_MORE_LOADING = 1;//加载中
    protected static final int STATE_LOAD_MORE_LOADERROR = 2;//加载错误
    protected static final int STATE_LOAD_MORE_LOAD_FINISH = 3;//底层，不可上拉加载

    /**
     * Starts as LOADED and changes only through setLoadMoreLoadState_, so the scroll listener's
     * guard always sees the last state shown.
     */
    private int state_load_more = STATE_LOAD_MORE_LOADED;
    /**
     * Null until the first page is set; kept sorted by page index so getPage and removePage can
     * use binary search.
     */
    private List<Page<D>> pages;
    private OnLoadMoreListener<D> loadMoreListener;

    private View layoutLoadMore;
    private boolean isSetuped = false;

    @Override
    public void setLoadState(int loadState) {
        super.setLoadState(loadState);
        if (loadState == STATE_LOADING) {
            super.removeFootView(layoutLoadMore);
            super.addFootView(layoutLoadMore, true);
        }
    }

    /**
     * Replaces all pages with this one. A page load ends in the finished load-more state only on
     * the last page.
     */
    public void setFirstPage(Page<D> first) {
        // Created lazily, so getPages returns null until a first page has been set.
        if (pages == null) {
            pages = new ArrayList<>();
        }
        pages.clear();
        pages.add(first);
        super.setDatas(first.getPageData());
        setLoadMoreLoadState_(first.isLastPage() ? STATE_LOAD_MORE_LOAD_FINISH : STATE_LOAD_MORE_LOADED);
    }

    public void addPageX(Page<D> page) {
        if (page != null) {
            // A page with index 1 resets all pages; any other index is merged in; a null page is
            // ignored.
            if (page.getPageIndex() == 1) {
                setFirstPage(page);
            } else {
                addPage(page);
            }
        }
    }

    public void addPage(Page<D> page) {
        // With no page list yet, any page becomes the first page, whatever its index.
        if (pages == null) {
            setFirstPage(page);
        } else {
            Page<D> p = getPage(page.getPageIndex());
            // A page with the same index is replaced: its old items leave first, so reloading a
            // page does not duplicate rows.
            if (p != null) {
                pages.remove(p);
                super.removeItems(p.getPageData());
            }
            pages.add(page);
            Collections.sort(pages, new PageComparator<D>());
            int index = pages.indexOf(page);
            // A page that sorts last is appended; otherwise its items go in at pageSize times its
            // position, which assumes earlier pages are full. For example, with pages 1 and 3 held
            // and page 2 of size 20 arriving, the sorted list is [1,2,3], index is 1, and the
            // items go in at position 20.
            if (index == pages.size() - 1) {
                super.addData(page.getPageData());
            } else {
                super.addData(page.getPageSize() * index, page.getPageData());
            }
        }
        // The state follows the page just added, whatever its position in the list.
        setLoadMoreLoadState_(page.isLastPage() ? STATE_LOAD_MORE_LOAD_FINISH : STATE_LOAD_MORE_LOADED);
    }

    public void removePage(Page<D> page) {
        if (pages != null) {
            // The comparator looks only at page index, so a probe page carrying just an index
            // finds the stored page.
            int index = Collections.binarySearch(pages, page, new PageComparator<D>());
            if (index > -1) {
                Page<D> p = pages.get(index);
                pages.remove(index);
                // Removes the stored page's items, not the argument's, since the argument may be
                // an index-only probe.
                super.removeItems(p.getPageData());
            }
        }
    }

    public void removePage(int pageIndex) {
        // Builds an index-only page used purely as a search key.
        removePage(new Page<D>(pageIndex));
    }

    public void removeAllPages() {
        if (pages != null) {
            pages.clear();
        }
        // Calls the parent directly because this class's removeAllItem calls back into
        // removeAllPages.
        super.removeAllItem();
    }

    public Page<D> getPage(int pageIndex) {
        Page<D> page = null;
        if (pages != null) {
            // A negative binarySearch result means no page has that index.
            int index = Collections.binarySearch(pages, new Page<D>(pageIndex), new PageComparator<D>());
            if (index > -1) {
                page = pages.get(index);
            }
        }
        return page;
    }

    public Page<D> getFirstPage() {
        return getPage(1);
    }

    public Page<D> getCurrentLastPage() {
        List<Page<D>> ps = getPages();
        // The list is sorted, so its last entry is the page with the highest index, not the one
        // added most recently.
        return ps == null || ps.size() == 0 ? null : ps.get(ps.size() - 1);
    }

    public List<Page<D>> getPages() {
        return pages;
    }


    public BasePageRecycleViewAdapter(ViewHolderItemViewCreator viewHolderItemViewCreator, ViewHolderCreator<VH> viewHolderCreator, ViewHolderBinder<VH, D> viewHolderBinder) {
        super(viewHolderItemViewCreator, viewHolderCreator, viewHolderBinder);
    }

    public BasePageRecycleViewAdapter(BaseListAdapter.ViewHolderItemViewFromCreator viewHolderItemViewFromCreator, BaseListAdapter.ViewHolderCreator<VH> viewHolderCreator, BaseListAdapter.ViewHolderBinder<VH, D> viewHolderBinder) {
        super(viewHolderItemViewFromCreator, viewHolderCreator, viewHolderBinder);
    }

    protected BasePageRecycleViewAdapter() {

    }

    /**
     * These overrides block direct data changes; internal code reaches the parent's versions
     * through super.
     */
    @Override
    public final void setDatas(List<D> data) {
        throw new AndroidRuntimeException("Please use page related");
    }

    @Override
    public final void addData(List<D> data) {
        throw new AndroidRuntimeException("Please use page related");
    }

    @Override
    public final void addItem(D data) {
        throw new AndroidRuntimeException("Please use page related");
    }

    @Override
    public List<D> getAllDatas() {
        throw new AndroidRuntimeException("Please use page related");
    }

    @Override
    public final void removeItem(D data) {
        throw new AndroidRuntimeException("Please use page related");
    }

    @Override
    public void removeAllItem() {
        // Routes through removeAllPages so the page list and the items are cleared together.
        removeAllPages();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only a LinearLayoutManager gets the footer and scroll listener; with any other layout
        // manager, layoutLoadMore stays null.
        if (layoutManager instanceof LinearLayoutManager) {
            isSetuped = true;
            layoutLoadMore = createLoadMoreView(LayoutInflater.from(recyclerView.getContext()), recyclerView);
            super.addFootView(layoutLoadMore, true);
            // Applies a state recorded before attaching to the newly created footer view.
            setLoadMoreLoadState_(state_load_more);
            recyclerView.addOnScrollListener(onScrollListener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The scroll listener is removed, but the footer stays among the parent's foot views.
        super.onDetachedFromRecyclerView(recyclerView);
        isSetuped = false;
        recyclerView.removeOnScrollListener(onScrollListener);
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        // Updated on every scroll and read when scrolling stops.
        private int lastVisibleItem;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Fires only when scrolling has stopped and the last visible position is the adapter's
            // final item.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == recyclerView.getAdapter().getItemCount()) {
                if (!(recyclerView.getAdapter() instanceof BasePageRecycleViewAdapter)) {
                    return;
                }

                // Requires a listener, non-empty data, and a state other than loading or finished,
                // so an error state lets the user retry by scrolling again.
                if (loadMoreListener != null && BasePageRecycleViewAdapter.super.getAllDatas() != null && BasePageRecycleViewAdapter.super.getAllDatas().size() != 0 && (state_load_more != STATE_LOAD_MORE_LOADING && state_load_more != STATE_LOAD_MORE_LOAD_FINISH)) {
                    setLoadMoreLoadState_(STATE_LOAD_MORE_LOADING); //先标记为加载中，避免重复触发加载
                    // The Handler binds to the looper of the calling thread, here the one
                    // delivering scroll callbacks; the last page is read when the delayed task
                    // runs, not when it is posted.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Page<D> lastPage = getCurrentLastPage();
                            if (loadMoreListener != null) {
                                loadMoreListener.onLoadMore(lastPage);
                            }
                        }
                    }, 300);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The cast holds because this listener is added only for a LinearLayoutManager.
            lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        }
    };

    protected abstract View createLoadMoreView(LayoutInflater inflater, RecyclerView recyclerView);

    /**
     * layoutLoadMore may still be null if this is called before the adapter is attached.
     */
    protected abstract void setLoadMoreLoadState(View layoutLoadMore, int state);

    public void setLoadMoreLoadError() {
        // With no first page loaded, the parent's data is set to null so the error shows over an
        // empty list.
        if (getFirstPage() == null) {
            super.setDatas(null);
        }
        setLoadMoreLoadState_(STATE_LOAD_MORE_LOADERROR);
    }

    public void setLoadMoreLoadedFinish() {
        setLoadMoreLoadState_(STATE_LOAD_MORE_LOAD_FINISH);
    }

    protected abstract boolean onLoadMoreLoadFinishRemoveLoadMoreView();

    public final void setStateLoadMoreLoadError() {
        setLoadMoreLoadError();
    }

    public final void setStateLoadMoreLoadedFinish() {
        setLoadMoreLoadedFinish();
    }

    private void setLoadMoreLoadState_(int state) {
        int old = state_load_more;
        // The subclass updates the view before the field changes, and onStateChange receives both
        // the old and the new value.
        setLoadMoreLoadState(layoutLoadMore, state);
        state_load_more = state;
        onStateChange(old, state);
        // Once finished, the subclass decides whether the footer leaves the list.
        if (state_load_more == STATE_LOAD_MORE_LOAD_FINISH && onLoadMoreLoadFinishRemoveLoadMoreView()) {
            removeFootView(layoutLoadMore);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener<D> loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public static interface OnLoadMoreListener<D> {
        void onLoadMore(Page<D> page);
    }

    private static class PageComparator<D> implements Comparator<Page<D>> {
        @Override
        public int compare(Page<D> o1, Page<D> o2) {
            int x = o1.getPageIndex();
            int y = o2.getPageIndex();
            // Explicit comparisons give ascending page index without the overflow risk of
            // subtracting the two values.
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }
    }
}
