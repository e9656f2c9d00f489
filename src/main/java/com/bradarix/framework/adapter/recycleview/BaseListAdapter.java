/*
 * Builds RecyclerView rows from three segments in order: head views, items from a data list, then
 * foot views. A position is mapped to its segment by counting the showing head views, then the
 * data items, then the foot views. While the list is empty, views flagged to show only with data
 * drop out of both counts. Head and foot rows reuse empty LinearLayout wrappers that receive the
 * real view at bind time. Data rows come from the creator, binder and view-type callbacks. Data
 * changes also set the inherited load state, which decides what appears when the total count is
 * zero.
 */
package com.bradarix.framework.adapter.recycleview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bradarix.framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * LSVH is the load-state holder, D the data type and VH the holder for data rows. The parent sees
 * plain RecyclerView.ViewHolder because head and foot rows use a different holder class.
 */
public abstract class BaseListAdapter<LSVH extends BaseLoadStateAdapter.BaseLoadStateViewHolder,D, VH extends RecyclerView.ViewHolder> extends BaseLoadStateAdapter<LSVH,RecyclerView.ViewHolder> {
    /**
     * getItemViewType_ returns these for head and foot wrapper rows without asking the converter.
     * They differ from each other and from the parent's no-data type.
     */
    public static final int ITEM_VIEW_TYPE_HEAD_VIEW = 1000000;
    public static final int ITEM_VIEW_TYPE_FOOT_VIEW = 999998;
    /**
     * Resource ids used as keys for View.setTag(int, Object), which requires an id resource. The
     * stored value is the Boolean isHasDataShow flag.
     */
    public static final int ITEM_VIEW_TAG_HEAD_VIEW = R.id.TAG_ITEM_VIEW_TAG_HEAD_VIEW;
    public static final int ITEM_VIEW_TAG_FOOT_VIEW = R.id.TAG_ITEM_VIEW_TAG_FOOT_VIEW;

    /**
     * The list is held by reference, and null counts as zero items. Items are added and removed in
     * place, so the list must support add and remove.
     */
    private List<D> datas;
    /**
     * When itemViewCreator is set it supplies data-row views. Otherwise itemViewFromCreator must
     * be set, or creating a data row fails.
     */
    private ViewHolderItemViewCreator itemViewCreator;
    private ViewHolderItemViewFromCreator itemViewFromCreator;
    private ViewHolderCreator<VH> creator;
    private ViewHolderBinder<VH, D> binder;
    private ViewTypeConvert<D> convert;
    /**
     * Insertion order is the order in which these views appear in the list.
     */
    private List<View> headViews = new ArrayList<>();
    private List<View> footViews = new ArrayList<>();

    public interface ViewHolderItemViewCreator {
        View createItemView(ViewGroup parent, int viewType);
    }

    public interface ViewHolderItemViewFromCreator {
        int createItemViewFromRes(int viewType);
    }

    public interface ViewHolderCreator<VH> {
        VH createViewHolder(View v, int viewType);
    }

    public interface ViewHolderBinder<VH, D> {
        void binder(VH vh, D d, int position);
    }

    public BaseListAdapter(ViewHolderItemViewCreator itemViewCreator, ViewHolderCreator<VH> creator, ViewHolderBinder<VH, D> binder) {
        super();
        this.itemViewCreator = itemViewCreator;
        this.creator = creator;
        this.binder = binder;
    }

    public BaseListAdapter(ViewHolderItemViewFromCreator itemViewFromCreator, ViewHolderCreator<VH> creator, ViewHolderBinder<VH, D> binder) {
        super();
        this.itemViewFromCreator = itemViewFromCreator;
        this.creator = creator;
        this.binder = binder;
    }

    /**
     * Subclasses using this constructor must call the setters for a view source, creator and
     * binder before the first data row is created or bound.
     */
    protected BaseListAdapter() {
        super();
    }

    protected void setViewHolderItemViewCreator(ViewHolderItemViewCreator itemViewCreator) {
        this.itemViewCreator = itemViewCreator;
    }

    protected void setViewHolderItemViewCreator(ViewHolderItemViewFromCreator itemViewFromCreator) {
        this.itemViewFromCreator = itemViewFromCreator;
    }

    protected void setViewHolderCreator(ViewHolderCreator<VH> creator) {
        this.creator = creator;
    }

    protected void setViewHolderBinder(ViewHolderBinder<VH, D> binder) {
        this.binder = binder;
    }

    public interface ViewTypeConvert<D> {
        int convert(D d, int posItem, int posData);
    }

    public void setViewTypeConvert(ViewTypeConvert<D> convert) {
        this.convert = convert;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder_(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Head and foot rows get an empty full-width, wrap-height LinearLayout. The actual view is
        // inserted at bind time, so one recycled wrapper can show any head or foot view.
        if (viewType == ITEM_VIEW_TYPE_FOOT_VIEW || viewType == ITEM_VIEW_TYPE_HEAD_VIEW) {
            LinearLayout ll = new LinearLayout(parent.getContext());
            ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(vlp);
            vh = new HeadViewHolder(ll);

        } else {
            // attachToRoot is false because RecyclerView attaches the row itself. The parent is
            // still passed so the layout's params are resolved against it.
            View itemView = itemViewCreator == null ? LayoutInflater.from(parent.getContext()).inflate(itemViewFromCreator.createItemViewFromRes(viewType), parent, false) : itemViewCreator.createItemView(parent, viewType);
            vh = creator.createViewHolder(itemView, viewType);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder_(RecyclerView.ViewHolder holder, int position) {
        // Three ranges: showing head views first, then data items, and every remaining position is
        // a foot view.
        if (position < getHeadViewShowingCount()) {
            ViewGroup layout = (ViewGroup) holder.itemView;
            // The recycled wrapper may still hold an earlier view, and the view may still sit in
            // another wrapper. Android's addView throws if the child already has a parent.
            layout.removeAllViews();
            View headView = getHeadViewShowingByPosition(position);
            if (headView.getParent() != null) ((ViewGroup) headView.getParent()).removeView(headView);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(headView, layoutParams);
        } else if (position >= getHeadViewShowingCount() && position < getHeadViewShowingCount() + getDataCount()) {
            // Positions in this range got data view types, so their holders came from creator and
            // the cast matches.
            VH vh = (VH) holder;
            D d = getItem(position);
            binder.binder(vh, d, position);
            // The click listener is set again on every bind so it captures the current position.
            setOnItemClick(vh, position);
        } else {
            // The wrapper is the LinearLayout built in onCreateViewHolder_, so this cast matches.
            // The head branch needs only ViewGroup.
            LinearLayout layout = (LinearLayout) holder.itemView;
            layout.removeAllViews();
            View footView = getFootViewShowingByPosition(position);
            if (footView.getParent() != null) ((ViewGroup) footView.getParent()).removeView(footView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(footView, layoutParams);
        }
    }


    @Override
    protected int getItemCount_() {
        // When this total is zero the parent shows its single load-state row instead. Head or foot
        // views that show without data keep the total above zero, so the load-state row stays
        // hidden.
        return getHeadViewShowingCount() + getDataCount() + getFootViewShowingCount();
    }

    @Override
    final protected int getItemViewType_(int position) {
        int count_h = getHeadViewShowingCount();
        int count_f = getFootViewShowingCount();
        // Example with 2 head views, 3 items and 1 foot view: positions 0 to 1 are head rows,
        // positions 2 to 4 go to getItemViewType__, and position 5 is a foot row.
        int itemViewType = position < count_h ? ITEM_VIEW_TYPE_HEAD_VIEW : (position >= count_h && position < getDataCount() + count_h) ? getItemViewType__(position) : ITEM_VIEW_TYPE_FOOT_VIEW;
        return itemViewType;
    }

    protected int getItemViewType__(int position) {
        // Without a converter every data row is type 0. With two head views showing, position 3
        // passes posItem 3 and posData 1.
        return convert != null ? convert.convert(getItem(position), position, position - getHeadViewShowingCount()) : 0;
    }

    public D getItem(int position) {
        // Returns null for head or foot positions and when no list is set. The upper bound is
        // inclusive, so 2 heads and 3 items accept positions 2 to 4, which map to indexes 0 to 2.
        return ((position >= getHeadViewShowingCount() && position <= getHeadViewShowingCount() + getDataCount() - 1) && datas != null) ? datas.get(position - getHeadViewShowingCount()) : null;
    }

    public void dataRefresh() {
        // Drops the list and switches to loading. If no head or foot view counts as showing, the
        // parent then shows the loading row.
        this.datas = null;
        this.setLoadState(STATE_LOADING);
        notifyDataSetChanged();
    }

    public void setDatas(List<D> datas) {
        // null moves to the error state and an empty list to the no-data state, each refreshing
        // through setLoadState. A non-empty list only refreshes and leaves the state as it was.
        this.datas = datas;
        if (datas == null)
            this.setLoadState(STATE_LOADED_ERROR);
        else {
            if (datas.size() == 0) {
                this.setLoadState(STATE_LOADED_NO_HAS_DATA);
            } else
                notifyDataSetChanged();
        }

    }

    public void addData(List<D> datas) {
        // With no list yet, the given list itself becomes the backing list through setDatas,
        // including its null and empty handling.
        if (this.datas == null)
            setDatas(datas);
        else {
            this.datas.addAll(datas);
            notifyDataSetChanged();
        }
    }

    public void addData(int index, List<D> datas) {
        if (this.datas == null)
            setDatas(datas);
        else {
            // index counts within the data list, not adapter positions. List.addAll throws when
            // index is below zero or above the size.
            this.datas.addAll(index, datas);
            notifyDataSetChanged();
        }
    }

    public void addItem(D d) {
        // Builds a fresh one-element ArrayList, so the first item goes through setDatas and the
        // backing list can grow later.
        if (datas == null) {
            List<D> datas = new ArrayList<>();
            datas.add(d);
            addData(datas);
        } else {
            datas.add(d);
            notifyDataSetChanged();
        }
    }

    public void removeItem(D d) {
        if (datas != null) {
            // Removes only the first element equal to d by equals. An absent element leaves the
            // list unchanged.
            datas.remove(d);
        }
        // Emptying the list switches to the no-data state, so the no-data row can appear when
        // nothing else is showing.
        if(datas != null && datas.size()==0)this.setLoadState(STATE_LOADED_NO_HAS_DATA);
        notifyDataSetChanged();

    }

    public void removeItems(List<D> ds) {
        if (datas != null) {
            // removeAll drops every element equal to any element of ds, duplicates included.
            datas.removeAll(ds);

        }
        if(datas != null && datas.size()==0)this.setLoadState(STATE_LOADED_NO_HAS_DATA);
        notifyDataSetChanged();
    }

    public void removeAllItem() {
        // Clears the list without touching the load state, so what shows afterwards depends on the
        // current state.
        if (datas != null) {
            datas.clear();
        }
        notifyDataSetChanged();
    }

    public List<D> getAllDatas() {
        return datas;
    }

    /**
     * Holder for head and foot wrappers. It does not extend BaseLoadStateViewHolder, so the parent
     * routes its binding to onBindViewHolder_.
     */
    static class HeadViewHolder extends RecyclerView.ViewHolder {

        public HeadViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener<VH, D> {
        void onItemClick(VH vh, D d, int position);
    }

    private OnItemClickListener<VH, D> onItemClickListener;

    protected void setOnItemClick(VH holder, int position) {
        // The listener field is read at click time, so setting it later still affects rows that
        // are already bound. The item is looked up again at click time from the position captured
        // at bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(holder, getItem(position), position);
            }
        });
    }

    private boolean isNoHasData() {
        return getDataCount() == 0;
    }

    public int getDataCount() {
        return datas == null ? 0 : datas.size();
    }

    // Without data, only views whose tag is false (not "show only with data") are counted.
    private View getHeadViewShowingByPosition(int position) {
        // Example without data and head tags true, false, false: position 0 skips the first view
        // without counting it and returns the second, and position 1 returns the third. With data,
        // position indexes headViews directly.
        View v = null;
        if (isNoHasData()) {
            int i = 0;
            for (View view : headViews)
                if (position == i && !(Boolean) view.getTag(ITEM_VIEW_TAG_HEAD_VIEW)) {
                    v = view;
                    break;
                } else {
                    if (!(Boolean) view.getTag(ITEM_VIEW_TAG_HEAD_VIEW))
                        i++;
                }
        } else {
            v = headViews.get(position);
        }
        return v;
    }

    private View getFootViewShowingByPosition(int position) {
        // Turns the position into an index among the showing foot views; 1 head view, 2 items and
        // position 4 give pos 1. The lookup then follows the head-view rules.
        int pos = position - (getHeadViewShowingCount() + getDataCount());
        View v = null;
        if (isNoHasData()) {
            int i = 0;
            for (View view : footViews)
                if (pos == i && !(Boolean) view.getTag(ITEM_VIEW_TAG_FOOT_VIEW)) {
                    v = view;
                    break;
                } else {
                    if (!(Boolean) view.getTag(ITEM_VIEW_TAG_FOOT_VIEW))
                        i++;
                }
        } else {
            v = footViews.get(pos);
        }
        return v;
    }

    private int getHeadViewShowingCount() {
        // The Boolean cast relies on every listed view having its tag set by addHeadView.
        int i = 0;
        if (isNoHasData()) {
            for (View v : headViews) {
                if (!(Boolean) v.getTag(ITEM_VIEW_TAG_HEAD_VIEW))
                    i++;
            }
        } else
            i = headViews.size();

        return i;
    }

    private int getFootViewShowingCount() {
        int i = 0;
        if (isNoHasData()) {
            for (View v : footViews) {
                if (!(Boolean) v.getTag(ITEM_VIEW_TAG_FOOT_VIEW))
                    i++;
            }
        } else
            i = footViews.size();
        return i;
    }

    public void addHeadView(View headView, boolean isHasDataShow) {
        if (headView != null) {
            // Null is ignored. isHasDataShow true hides the view while the list has no items.
            headView.setTag(ITEM_VIEW_TAG_HEAD_VIEW, isHasDataShow);
            this.headViews.add(headView);
            notifyDataSetChanged();
        }

    }

    public void addHeadView(View headView) {
        // The default false keeps the head view visible even when there is no data.
        addHeadView(headView, false);
    }

    public void addFootView(View footView, boolean isHasDataShow) {
        if (footView != null) {
            footView.setTag(ITEM_VIEW_TAG_FOOT_VIEW, isHasDataShow);
            this.footViews.add(footView);
            notifyDataSetChanged();
        }

    }

    public void removeHeadView(View headView) {
        if (headView != null) {
            // Compares by identity and scans from the end, so only the last copy of a view added
            // twice is removed, followed by one refresh. No match means no refresh.
            for (int i = headViews.size() - 1; i > -1; i--) {
                if (headView == headViews.get(i)) {
                    headViews.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }

    }

    public void removeFootView(View footView) {
        if (footView != null) {
            // Uses the same identity search from the end as removeHeadView.
            for (int i = footViews.size() - 1; i > -1; i--) {
                if (footView == footViews.get(i)) {
                    footViews.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }

    }

    public void removeAllHeadView() {
        headViews.clear();
        notifyDataSetChanged();
    }

    public void removeAllFootView() {
        footViews.clear();
        notifyDataSetChanged();
    }

    public void addFootView(View footView) {
        // The default false keeps the foot view visible even when there is no data.
        addFootView(footView, false);
    }

    public void setOnItemClickListener(OnItemClickListener<VH, D> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
