/*
 * Shows one of four states (loading, load error, no data, loaded) by inflating a fixed layout that
 * holds one container per state, and switching which container is visible. Each to-state call
 * makes its own container visible, hides the other three, and then runs the matching callback with
 * that container's first child, or null if it is empty. The setters put a caller's view into a
 * container, replacing what was there, and the resource-id variants inflate a layout before
 * handing it to them. Every constructor finds the four containers, so all other methods can use
 * them.
 */
package com.bradarix.applibs.widget

import android.content.Context
import android.os.Build
import android.support.annotation.LayoutRes
import android.support.annotation.RequiresApi
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import cn.belmemex.toutiao.applibs.R

class LoadStateView : RelativeLayout {

    /**
     * Run at the end of each matching to-state call, after the visibilities are set. They get the
     * container's first child or null. The defaults do nothing, so a callback can be replaced at
     * any time before the switch.
     */
    var onLoading: (View?) -> Unit = {}
    var onLoadError: (View?, Throwable?) -> Unit = { _, _ -> }
    var onLoadNoData: (View?) -> Unit = {}
    var onLoadEnd: (View?) -> Unit = {}

    /**
     * Assigned by every constructor from the inflated layout. Each setter keeps at most one child
     * in its container, and the getters read only index 0.
     */
    private lateinit var loading: ViewGroup
    private lateinit var loadError: ViewGroup
    private lateinit var loadNoData: ViewGroup
    private lateinit var loaded: ViewGroup

    constructor(context: Context?) : super(context) {
        // Clears any existing children, so the container lookups below only search the freshly
        // inflated layout.
        if (childCount > 0) {
            removeAllViews()
        }
        // Passing true for attachToRoot adds the layout's views directly to this view, which lets
        // findViewById resolve the four container ids.
        LayoutInflater.from(context).inflate(R.layout.layout_load_state, this, true)
        loading = findViewById(R.id.l_load_state_loading)
        loadError = findViewById(R.id.l_load_state_loaded_error)
        loadNoData = findViewById(R.id.l_load_state_loaded_no_data)
        loaded = findViewById(R.id.l_load_state_loaded)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        if (childCount > 0) {
            removeAllViews()
        }
        LayoutInflater.from(context).inflate(R.layout.layout_load_state, this, true)
        loading = findViewById(R.id.l_load_state_loading)
        loadError = findViewById(R.id.l_load_state_loaded_error)
        loadNoData = findViewById(R.id.l_load_state_loaded_no_data)
        loaded = findViewById(R.id.l_load_state_loaded)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        if (childCount > 0) {
            removeAllViews()
        }
        LayoutInflater.from(context).inflate(R.layout.layout_load_state, this, true)
        loading = findViewById(R.id.l_load_state_loading)
        loadError = findViewById(R.id.l_load_state_loaded_error)
        loadNoData = findViewById(R.id.l_load_state_loaded_no_data)
        loaded = findViewById(R.id.l_load_state_loaded)
    }

    /**
     * This super constructor exists only from Lollipop, so this overload is limited to that API
     * level.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        if (childCount > 0) {
            removeAllViews()
        }
        LayoutInflater.from(context).inflate(R.layout.layout_load_state, this, true)
        loading = findViewById(R.id.l_load_state_loading)
        loadError = findViewById(R.id.l_load_state_loaded_error)
        loadNoData = findViewById(R.id.l_load_state_loaded_no_data)
        loaded = findViewById(R.id.l_load_state_loaded)
    }


    /**
     * Callback example: if no loading view was ever set and the container is empty,
     * onLoading(null) is called.
     */
    fun toLoading() {
        loading.visibility = View.VISIBLE
        loadError.visibility = View.GONE
        loadNoData.visibility = View.GONE
        loaded.visibility = View.GONE
        if (loading.childCount > 0) {
            onLoading(loading.getChildAt(0))
        } else {
            onLoading(null)
        }
    }

    fun toLoadEnd() {
        loading.visibility = View.GONE
        loadError.visibility = View.GONE
        loadNoData.visibility = View.GONE
        loaded.visibility = View.VISIBLE
        if (loaded.childCount > 0) {
            onLoadEnd(loaded.getChildAt(0))
        } else {
            onLoadEnd(null)
        }
    }

    /**
     * tr is not read here. It is passed unchanged to onLoadError, so a call with no argument
     * delivers null.
     */
    fun toLoadError(tr: Throwable? = null) {
        loading.visibility = View.GONE
        loadError.visibility = View.VISIBLE
        loadNoData.visibility = View.GONE
        loaded.visibility = View.GONE
        if (loadError.childCount > 0) {
            onLoadError(loadError.getChildAt(0), tr)
        } else {
            onLoadError(null, tr)
        }
    }

    fun toLoadNoData() {
        loading.visibility = View.GONE
        loadError.visibility = View.GONE
        loadNoData.visibility = View.VISIBLE
        loaded.visibility = View.GONE
        if (loadNoData.childCount > 0) {
            onLoadNoData(loadNoData.getChildAt(0))
        } else {
            onLoadNoData(null)
        }
    }


    /**
     * A null argument does nothing and keeps the current view. setLoadedView behaves differently.
     */
    fun setLoadingView(loading: View?) {
        if (loading != null) {
            this.loading.removeAllViews()
            // The view is always added with MATCH_PARENT width and height, whatever layout params
            // it had before.
            this.loading.addView(loading, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * The container is passed as parent but attachToRoot is false. onViewCreated therefore runs on
     * a view that is not yet in the hierarchy, before setLoadingView swaps it in. The root's XML
     * width and height are then replaced by MATCH_PARENT.
     */
    fun setLoadingView(@LayoutRes loadingResId: Int, onViewCreated: (View?) -> Unit = {}) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(loadingResId, loading, false)
        onViewCreated(view)
        setLoadingView(view)
    }

    fun setLoadErrorView(loadError: View?) {
        if (loadError != null) {
            this.loadError.removeAllViews()
            this.loadError.addView(loadError, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Same flow as setLoadingView(Int), targeting the error container.
     */
    fun setLoadErrorView(@LayoutRes loadErrorResId: Int, onViewCreated: (View?) -> Unit = {}) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(loadErrorResId, loadError, false)
        onViewCreated(view)
        setLoadErrorView(view)
    }


    fun setLoadNoDataView(loadNoData: View?) {
        if (loadNoData != null) {
            this.loadNoData.removeAllViews()
            this.loadNoData.addView(loadNoData, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Same flow as setLoadingView(Int), targeting the no-data container.
     */
    fun setLoadNoDataView(@LayoutRes loadNoDataResId: Int, onViewCreated: (View?) -> Unit = {}) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(loadNoDataResId, loadNoData, false)
        onViewCreated(view)
        setLoadNoDataView(view)
    }

    /**
     * If a caller adds more children to a container directly, these getters still return only the
     * child at index 0.
     */
    fun getLoadingView(): View? {
        return if (loading.childCount > 0) loading.getChildAt(0) else null
    }

    fun getLoadErrorView(): View? {
        return if (loadError.childCount > 0) loadError.getChildAt(0) else null
    }

    fun getLoadNoDataView(): View? {
        return if (loadNoData.childCount > 0) loadNoData.getChildAt(0) else null
    }

    fun getLoadedView(): View? {
        return if (loaded.childCount > 0) loaded.getChildAt(0) else null
    }

    /**
     * Hands out the container itself, so callers can add several children or different params to
     * it. getLoadedView still reports only the first child.
     */
    fun getLoadedContainerView(): ViewGroup {
        return loaded
    }

    fun setLoadedView(loaded: View?) {
        // The container is cleared even when loaded is null, so setLoadedView(null) empties the
        // loaded state.
        this.loaded.removeAllViews()
        if (loaded != null) {
            this.loaded.addView(loaded, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Inflates against the loaded container without attaching, runs onViewCreated, then replaces
     * the container's contents through setLoadedView.
     */
    fun setLoadedView(@LayoutRes loadedResId: Int, onViewCreated: (View?) -> Unit = {}) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(loadedResId, loaded, false)
        onViewCreated(view)
        setLoadedView(view)
    }

}
