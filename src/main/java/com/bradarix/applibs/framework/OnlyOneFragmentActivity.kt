/*
 * Runs a single AppBaseFragment inside a generic activity. The fragment class, its arguments, its
 * title and whether the default toolbar is used come from intent extras, with subclass overrides
 * taking part as well. The fragment is created only on a fresh start and is found again by its
 * class-name tag after a restore. A submitting fragment's results become the activity result, and
 * the fragment may handle Back itself. The optional toolbar layout is named in application
 * meta-data and is inflated once, on first use.
 */
package com.bradarix.applibs.framework

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import cn.belmemex.toutiao.applibs.R

/**
 * Intent extra keys that callers use to set the fragment class, its argument Bundle, the title and
 * the toolbar choice.
 */
const val EXTRA_CLS = "_EXTRA_CLS"
const val EXTRA_BUNDLE = "_EXTRA_BUNDLE"
const val EXTRA_TITLE = "_EXTRA_TITLE"
const val EXTRA_IS_USE_DEF_TOOL_BAR = "_EXTRA_IS_USE_DEF_TOOL_BAR"

open class OnlyOneFragmentActivity : AppBaseActivity() {

    private var cls: Class<out AppBaseFragment>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The result starts as canceled, so leaving without a submit reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_only_one_fragment)
        // A subclass's getContentFragment takes priority over EXTRA_CLS, and one of them must
        // supply the class.
        cls = getContentFragment()
        @Suppress("UNCHECKED_CAST")
        cls = cls ?: intent.getSerializableExtra(EXTRA_CLS) as Class<out AppBaseFragment>
        // 界面还原时，不重复创建内容
        if(savedInstanceState == null){
            val args = intent.extras?.getBundle(EXTRA_BUNDLE)
            contentFragment = Fragment.instantiate(this, cls!!.name, args) as AppBaseFragment
            supportFragmentManager.beginTransaction()
                .add(R.id.content, contentFragment!!, cls!!.name)
                .commit()
        }else{
            contentFragment = supportFragmentManager.findFragmentByTag(cls!!.name) as AppBaseFragment
        }
        // 设置界面
        useDefToolBar = intent.getBooleanExtra(EXTRA_IS_USE_DEF_TOOL_BAR, isUseDefToolBar() &&
                contentFragment!!.isUseDefToolBarOnRunOnlyOneFragmentActivity()
        )
        // The intent flag wins; otherwise the default toolbar is used only if one was inflated and
        // the fragment also wants it.
        if (useDefToolBar){
            setSupportActionBar(toolBar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }else{
            toolBar?.visibility = View.GONE
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // 界面Title设置可传入
        intent.getStringExtra(EXTRA_TITLE).also {
            val fragment = getContentFragmentInstance()
            when {
                // A non-empty EXTRA_TITLE wins; otherwise the fragment's title resource is used
                // only when it is not 0, and otherwise the title is left unchanged.
                !TextUtils.isEmpty(it) -> title = it
                fragment!!.getTitleResOnRunOnlyOneFragmentActivity() != 0 ->
                    setTitle(fragment.getTitleResOnRunOnlyOneFragmentActivity())
            }
        }
        // 简单的完成操作
        getContentFragmentInstance().also {
            if (it is AppBaseSubmitFragment) {
                it.setOnSubmitCallBack(object : AppBaseSubmitFragment.OnSubmitCallBack {
                    override fun onSubmit(submitOk: Boolean, isFinishedActivity: Boolean) {
                        // The fragment's results are merged into this activity's own intent, which
                        // is then returned as the result data.
                        intent.putExtras(it.getResults())
                        this@OnlyOneFragmentActivity.setResult(
                            if (submitOk) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
                        this@OnlyOneFragmentActivity.onSubmit(submitOk, it.getResults())
                        // finishAfterTransition lets a shared-element exit transition play before
                        // the activity closes.
                        if (isFinishedActivity) ActivityCompat.finishAfterTransition(this@OnlyOneFragmentActivity)
                    }
                })
            }
        }?.onTryFinishParentAct = {
            ActivityCompat.finishAfterTransition(this)
        }
    }

    protected open fun onSubmit(submitOk: Boolean, result: Bundle) {
    }

    // 内容Fragment可拦截返回键
    override fun onBackPressed() {
        getContentFragmentInstance()?.also {
            // A fragment returning true has consumed Back, so the activity does not close.
            if (it.onBackPressedRunOnlyOneFragmentActivity()) {
                return
            }
        }
        super.onBackPressed()
    }

    protected open fun getContentFragment() : Class<out AppBaseFragment>? { return null }

    private var contentFragment: AppBaseFragment? = null
    protected open fun getContentFragmentInstance() : AppBaseFragment? {
        return contentFragment
    }
    /**
     * Holds the final decision made in onCreate, after the intent and overrides have been applied.
     */
    private var useDefToolBar = true
    protected open fun isUseDefToolBar() : Boolean { return  toolBar != null }

    private var isLoadedToolbar = false
    private  var toolbar: Toolbar? = null

    private val toolBar : Toolbar?
        get() {
            // The first lookup is cached even when it yields null, so the toolbar is inflated at
            // most once.
            if (!isLoadedToolbar) {
                toolbar = getToolBar(layoutInflater, findViewById(R.id._toolbar) as LinearLayout)
                isLoadedToolbar = true
            }
            return toolbar
        }

    protected open fun getToolBar(inflater: LayoutInflater, toolBarGroup: ViewGroup): Toolbar? {
        val toolbar_layout = toolBarLayoutResForConfig
        val toolbar_id = toolBarIdResByLayoutForConfig
        // Both config values are -1 when their meta-data key is absent, which skips inflation.
        if (toolbar_layout > -1 && toolbar_id > -1) {
            val v = inflater.inflate(toolbar_layout, toolBarGroup, false)
            (v.findViewById(toolbar_id) as Toolbar?)?.apply {
                // The group's current children are replaced only when the inflated layout really
                // contains the named Toolbar.
                toolBarGroup.removeAllViews()
                toolBarGroup.addView(v)
                return this
            }
        }
        return null
    }

    /** 获取可能的配置文件信息 */
    private val toolBarLayoutResForConfig: Int
        get() = getMetaData("OOFA_TB_LAYOUT_NAME")?.let {
            // Converts the resource name from meta-data into an id of type layout in the app's
            // package.
            resources.getIdentifier(it, "layout", applicationContext.packageName)
        } ?: -1

    private val toolBarIdResByLayoutForConfig: Int
        get() = getMetaData("OOFA_TB_ID_NAME")?.let {
            resources.getIdentifier(it, "id", applicationContext.packageName)
        } ?: -1

    /**
     * Returns null when the package lookup fails, there is no meta-data, or the key is absent.
     */
    private fun getMetaData(key: String): String? {
        var packageInfo: ApplicationInfo? = null
        try {
            packageInfo = applicationContext.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        return if (packageInfo != null)
            packageInfo.metaData?.getString(key)
        else
            null
    }

    companion object {

        /**
         * Process-wide default activity class that callers read through defOnlyFragmentActivity;
         * regDefOnlyFragmentActivity replaces it for every later reader.
         */
        private var clsOOFA: Class<out OnlyOneFragmentActivity> = OnlyOneFragmentActivity::class.java
        val defOnlyFragmentActivity: Class<out OnlyOneFragmentActivity>
            get() = clsOOFA
        fun regDefOnlyFragmentActivity(cls: Class<out OnlyOneFragmentActivity>) {
            OnlyOneFragmentActivity.clsOOFA = cls
        }
    }
}
