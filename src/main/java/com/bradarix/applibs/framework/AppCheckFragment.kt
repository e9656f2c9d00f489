/*
 * Hosts a subclass's content inside a LoadStateView and drives it through loading, loaded, no-data
 * and error states. onCreateView wraps the subclass's view and can swap in custom state views.
 * onViewCreated hands the content to the subclass and shows the loading state. onActivityCreated,
 * and any later reLoadStart, runs the subclass's onLoadStart, whose callbacks choose the final
 * state through onLoadEnd or onLoadError. These state calls all go through mView, so they only
 * work after onCreateView has run.
 */
package com.bradarix.applibs.framework

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.belmemex.toutiao.applibs.R
import com.bradarix.applibs.widget.LoadStateView

/**
 * 其作用就是页面的整体控制
 */
abstract class AppCheckFragment : AppBaseSubmitFragment() {

    final override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater!!.inflate(
            R.layout.fragment_start_check, container, false
        ) as LoadStateView
        // The subclass inflates into the LoadStateView's loaded container, and the result is
        // registered as the view shown when loading ends.
        val rv = onCreateView1(inflater, rootView.getLoadedContainerView(), savedInstanceState)
        rootView.setLoadedView(rv)
        mView = rootView
        // 特殊处理 Start
        customLoadView4Loading(inflater)?.apply loading@{
            rootView.apply {
                setLoadingView(this@loading)
                onLoading = { this@AppCheckFragment.onCustomLoadView4Loading(this@loading) }
            }
        }
        customLoadView4LoadError(inflater)?.apply loadError@{
            rootView.apply {
                setLoadErrorView(this@loadError)
                onLoadError = { v, tr -> this@AppCheckFragment.onCustomLoadView4LoadError(v, tr) }
            }
        }
        customLoadView4LoadNoData(inflater)?.apply loadNoData@{
            rootView.apply {
                setLoadNoDataView(this@loadNoData)
                onLoadNoData = { this@AppCheckFragment.onCustomLoadView4LoadNoData(this@loadNoData) }
            }
        }
        // 特殊处理 End
        return rootView
    }

    protected open fun customLoadView4Loading(inflater: LayoutInflater) : View? { return null }
    protected open fun customLoadView4LoadError(inflater: LayoutInflater) : View? { return null }
    protected open fun customLoadView4LoadNoData(inflater: LayoutInflater) : View? { return null }

    final override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (view is LoadStateView) {
            // onViewCreated1 only runs if a loaded view was set, so a null from onCreateView1
            // skips it and the loading state.
            view.getLoadedView()?.also {
                onViewCreated1(it, savedInstanceState)
                view.toLoading()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        reLoadStart()
    }

    /** onCreateView里执行 */
    abstract fun onCreateView1(inflater: LayoutInflater?, container: ViewGroup?,
                               savedInstanceState: Bundle?): View?

    /** onViewCreated 被执行 */
    abstract fun onViewCreated1(view: View?, savedInstanceState: Bundle?)

    /** onActivityCreated 时会被执行，重新加载时也会被执行 */
    fun reLoadStart(){
        // With a successful load, loadOk's flag becomes isHasData: loadOk(true) shows the content,
        // loadOk(false) shows the no-data view, and loadError(tr) shows the error view.
        loadStart { onLoadStart({ onLoadEnd(true, it) }, { onLoadError(it) }) }
    }

    abstract fun onLoadStart(loadOk: (Boolean) -> Unit, loadError: (tr: Throwable?) -> Unit)

    private fun loadStart(call: () -> Unit){
        mView.toLoading()
        call()
    }

    protected open fun onCustomLoadView4Loading(loadingView: View?) { }
    protected open fun onCustomLoadView4LoadError(loadError: View?, tr: Throwable?) { }
    protected open fun onCustomLoadView4LoadNoData(loadNoDataView: View?) { }

    /**
     * @param isLoadOk load是否被正常执行
     * @param isHasData 是否查询出来了数据
     */
    internal fun onLoadEnd(isLoadOk: Boolean, isHasData: Boolean = true){
        // Example: (true, true) leads to toLoadEnd, (true, false) to toLoadNoData, and (false,
        // anything) to the error view with no throwable.
        if(isLoadOk && isHasData){
            mView.toLoadEnd()
        }else if(isLoadOk && !isHasData){
            mView.toLoadNoData()
        }else{
            onLoadError(null)
        }
    }

    internal fun onLoadError(tr: Throwable?){
        Log.d("HTTP ", "Error", tr)
        mView.toLoadError(tr)
    }

    /**
     * Set only in onCreateView; reading it before then throws, so reLoadStart and the state
     * methods need the view to exist.
     */
    private lateinit var mView: LoadStateView
}
