/*
 * Wraps RecyclerView.Adapter so that a list with no items can show a single placeholder row for
 * loading, error or no data. Subclasses supply real rows through the underscore methods, and the
 * final overrides route each call either to them or to the load-state methods. The placeholder
 * appears only while getItemCount_ is zero or less and the state is one of those three.
 * STATE_LOAD_NOT_USED or any other value leaves the list empty. setLoadState stores the state,
 * runs the onStateChange hook and refreshes.
 */
package com.bradarix.framework.adapter.recycleview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseLoadStateAdapter<LSVH extends BaseLoadStateAdapter.BaseLoadStateViewHolder, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {
    /**
     * This state is consulted only while the subclass reports no items.
     */
    private int state = STATE_LOADING;

    public static final int STATE_LOADING = 0;
    public static final int STATE_LOADED_ERROR = 1;
    public static final int STATE_LOADED_NO_HAS_DATA = 2;
    public static final int STATE_LOAD_NOT_USED = 3;
    public static final int ITEM_VIEW_TYPE_NO_DATA = 999999;

    public static abstract class BaseLoadStateViewHolder extends RecyclerView.ViewHolder {
        /**
         * These match the adapter's constants, so a binder can compare its state argument against
         * either set.
         */
        public static final int STATE_LOADING = 0;
        public static final int STATE_LOADED_ERROR = 1;
        public static final int STATE_LOADED_NO_HAS_DATA = 2;

        public BaseLoadStateViewHolder(View itemView) {
            super(itemView);
        }
    }

    public BaseLoadStateAdapter(int state) {
        super();
        this.state = state;
    }

    protected abstract int getItemViewType_(int position);

    public abstract void onBindViewHolder_(VH viewHolder, int position);

    protected abstract int getItemCount_();

    public abstract VH onCreateViewHolder_(ViewGroup viewGroup, int viewType);

    public abstract LSVH onCreateLoadStateViewHolder_(ViewGroup viewGroup);

    public abstract void onBindLoadStateViewHolder_(LSVH holder, int state);

    public BaseLoadStateAdapter() {
        this(STATE_LOADING);

    }

    @Override
    final public int getItemViewType(int position) {
        // With the single placeholder row only position 0 exists, so the check stops there.
        // Otherwise the subclass supplies the types.
        return (position == 0) && isStateNoDataOnZeroItemCount_() ? ITEM_VIEW_TYPE_NO_DATA : getItemViewType_(position);
    }

    @Override
    final public int getItemCount() {
        return isStateNoDataOnZeroItemCount_() ? 1 : getItemCount_();
    }

    @Override
    final public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return viewType == ITEM_VIEW_TYPE_NO_DATA ? onCreateLoadStateViewHolder_(viewGroup) : onCreateViewHolder_(viewGroup, viewType);
    }

    @Override
    final public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches by holder class rather than by view type, so data-row holders must not extend
        // BaseLoadStateViewHolder.
        if (viewHolder instanceof BaseLoadStateViewHolder)
            onBindLoadStateViewHolder_((LSVH) viewHolder, getStateOnZeroItemCount_());
        else
            onBindViewHolder_((VH) viewHolder, position);
    }

    final protected boolean isStateLoadingOnZeroItemCount_() {
        return getItemCount_() <= 0 && getStateOnZeroItemCount_() == STATE_LOADING;
    }

    final protected boolean isStateLoadedErrorOnZeroItemCount_() {
        return getItemCount_() <= 0 ? getStateOnZeroItemCount_() == STATE_LOADED_ERROR : false;
    }

    final protected boolean isStateLoadedNoHasDataOnZeroItemCount_() {
        return getItemCount_() <= 0 && getStateOnZeroItemCount_() == STATE_LOADED_NO_HAS_DATA;
    }

    final protected boolean isStateUnknownOnZeroItemCount_() {
        // True for zero items with any other state, for example STATE_LOAD_NOT_USED, which shows
        // no row at all.
        return getItemCount_() <= 0 ? !isStateNoDataOnZeroItemCount_() : false;
    }

    // True when there are no items and a load-state view (loading, error, no data) should be shown.
    final private boolean isStateNoDataOnZeroItemCount_() {
        return getItemCount_() <= 0 && (getStateOnZeroItemCount_() == STATE_LOADED_NO_HAS_DATA || getStateOnZeroItemCount_() == STATE_LOADING || getStateOnZeroItemCount_() == STATE_LOADED_ERROR);
    }

    final protected boolean isStateLoadedOK() {
        return getItemCount_() > 0;
    }

    /**
     * Every state check goes through this method, so a subclass can override it to report a state
     * other than the stored one.
     */
    protected int getStateOnZeroItemCount_() {
        return state;
    }

    public void setLoadState(int state) {
        int oldState = this.state;
        this.state = state;
        // The hook gets both states and runs before the refresh.
        onStateChange(oldState, state);
        notifyDataSetChanged();
    }

    public void changeToLoadState(int state) {
        this.setLoadState(state);
    }

    protected void onStateChange(int oldState, int newState) {

    }

    final public void setStateLoadedError() {
        setLoadState(STATE_LOADED_ERROR);
    }

    final public void setStateLoading() {
        this.setLoadState(STATE_LOADING);
    }

    final public void setStateLoadedNoHasData() {
        setLoadState(STATE_LOADED_NO_HAS_DATA);
    }

    final public void setStateLoadNotUsed() {
        setLoadState(STATE_LOAD_NOT_USED);
    }


}
