/*
 * Holds a base fragment and extension functions that open another AppBaseFragment class in the
 * activity class held in OnlyOneFragmentActivity.defOnlyFragmentActivity. The
 * createIntentForOnlyOneFragment overloads build the Intent in layers: each calls a shorter
 * overload and adds one extra, first the fragment class, then the toolbar flag, then the title.
 * The startActivity overloads add the caller's bundle and launch, with or without a request code.
 * The startFragment overloads only resolve a title resource or run a builder lambda before they
 * delegate.
 */
package com.bradarix.applibs.framework

import android.support.v4.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

abstract class AppBaseFragment : Fragment() {

    /**
     * These three methods are overridable settings. The base returns true, 0 and false, so a
     * subclass overrides only the ones it needs.
     */
    open fun isUseDefToolBarOnRunOnlyOneFragmentActivity(): Boolean {
        return true
    }

    open fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return 0
    }

    open fun onBackPressedRunOnlyOneFragmentActivity(): Boolean {
        return false
    }

    /**
     * Stays null until something outside assigns it. While it is null,
     * tryFinishParentActRunOnlyOneFragmentActivity does nothing.
     */
    var onTryFinishParentAct: (() -> Unit)? = null;

    /**
     * The fragment's view; only valid between onCreateView and onDestroyView.
     */
    fun requireView(): View {
        return view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
    }

    protected fun tryFinishParentActRunOnlyOneFragmentActivity() {
        if (null != onTryFinishParentAct) {
            onTryFinishParentAct?.invoke()
        }
    }




}

/**
 * [AppBaseFragment] 通过页面调转方法调入 [OnlyOneFragmentActivity.defOnlyFragmentActivity] 并设置content
 */
private fun AppBaseFragment.createStartBundle() = Bundle()

private fun AppBaseFragment.onStartActAddAnim() {

}

/**
 * Every intent built here starts from this base layer. It targets the activity class in
 * OnlyOneFragmentActivity.defOnlyFragmentActivity and stores the fragment class under
 * "_EXTRA_CLS". Because Class implements Serializable, the Serializable putExtra overload is
 * chosen.
 */
fun AppBaseFragment.createIntentForOnlyOneFragment(context: Context, fragmentCls: Class<out AppBaseFragment>): Intent {
    return Intent().apply {
        setClass(context, OnlyOneFragmentActivity.defOnlyFragmentActivity)
        putExtra("_EXTRA_CLS", fragmentCls)
    }
}

/**
 * Writes the toolbar flag under "_EXTRA_IS_USE_DEF_TOOL_BAR". Intents that skip this layer carry
 * no flag extra at all.
 */
fun AppBaseFragment.createIntentForOnlyOneFragment(
    context: Context,
    fragmentCls: Class<out AppBaseFragment>,
    isUsedDefToolBar: Boolean
): Intent {
    return createIntentForOnlyOneFragment(context, fragmentCls).apply {
        putExtra("_EXTRA_IS_USE_DEF_TOOL_BAR", isUsedDefToolBar)
    }
}

/**
 * A title given without a flag sets the flag to true. For example, (ctx, SomeFragment::class.java,
 * "Edit") yields _EXTRA_CLS=SomeFragment, _EXTRA_IS_USE_DEF_TOOL_BAR=true and _EXTRA_TITLE="Edit".
 */
fun AppBaseFragment.createIntentForOnlyOneFragment(context: Context, fragmentCls: Class<out AppBaseFragment>, title: String): Intent {
    return createIntentForOnlyOneFragment(context, fragmentCls, true).apply { putExtra("_EXTRA_TITLE", title) }
}

/**
 * Resolves the resource with the given context when the intent is built, so the title is stored as
 * text and the id itself is not stored.
 */
fun AppBaseFragment.createIntentForOnlyOneFragment(context: Context, fragmentCls: Class<out AppBaseFragment>, titleRes: Int): Intent {
    return createIntentForOnlyOneFragment(context, fragmentCls, context.getString(titleRes))
}

/**
 * Unlike the title-only overload, this one keeps the caller's flag, so false plus a title stores
 * both.
 */
fun AppBaseFragment.createIntentForOnlyOneFragment(
    context: Context,
    fragmentCls: Class<out AppBaseFragment>,
    isUsedDefToolBar: Boolean,
    title: String
): Intent {
    return createIntentForOnlyOneFragment(context, fragmentCls, isUsedDefToolBar).apply { putExtra("_EXTRA_TITLE", title) }
}

/**
 * Each start overload puts the caller's bundle under "_EXTRA_BUNDLE", and the default is a new
 * empty Bundle, so that extra is always present. The launch options are the fresh Bundle from
 * createStartBundle.
 */
fun AppBaseFragment.startActivityForOnlyOneFragment(
    fragmentCls: Class<out AppBaseFragment>,
    isUsedDefToolBar: Boolean,
    title: String,
    bundle: Bundle = Bundle()
) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls, isUsedDefToolBar, title).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivity(intent, createStartBundle())
    onStartActAddAnim()
}

fun AppBaseFragment.startActivityForOnlyOneFragment(
    fragmentCls: Class<out AppBaseFragment>,
    isUsedDefToolBar: Boolean,
    bundle: Bundle = Bundle()
) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls, isUsedDefToolBar).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivity(intent, createStartBundle())
    onStartActAddAnim()
}

fun AppBaseFragment.startActivityForOnlyOneFragment(fragmentCls: Class<out AppBaseFragment>, title: String, bundle: Bundle = Bundle()) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls, title).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivity(intent, createStartBundle())
    onStartActAddAnim()
}

fun AppBaseFragment.startActivityForOnlyOneFragment(fragmentCls: Class<out AppBaseFragment>, titleRes: Int, bundle: Bundle = Bundle()) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls, titleRes).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivity(intent, createStartBundle())
    onStartActAddAnim()
}

fun AppBaseFragment.startActivityForOnlyOneFragment(fragmentCls: Class<out AppBaseFragment>, bundle: Bundle = Bundle()) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivity(intent, createStartBundle())
    onStartActAddAnim()
}

/**
 * The for-result overloads mirror the plain ones but call the fragment's startActivityForResult,
 * so the result returns to this fragment's onActivityResult with requestCode.
 */
fun AppBaseFragment.startActivityForResultForOnlyOneFragment(requestCode: Int, fragmentCls: Class<out AppBaseFragment>, bundle: Bundle = Bundle()) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivityForResult(intent, requestCode, createStartBundle())
    onStartActAddAnim()
}

fun AppBaseFragment.startActivityForResultForOnlyOneFragment(
    requestCode: Int,
    fragmentCls: Class<out AppBaseFragment>,
    isUsedDefToolBar: Boolean,
    title: String,
    bundle: Bundle = Bundle()
) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls, isUsedDefToolBar, title).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivityForResult(intent, requestCode, createStartBundle())
    onStartActAddAnim()
}

fun AppBaseFragment.startActivityForResultForOnlyOneFragment(
    requestCode: Int,
    fragmentCls: Class<out AppBaseFragment>,
    isUsedDefToolBar: Boolean,
    bundle: Bundle = Bundle()
) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls, isUsedDefToolBar).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivityForResult(intent, requestCode, createStartBundle())
    onStartActAddAnim()
}

fun AppBaseFragment.startActivityForResultForOnlyOneFragment(
    requestCode: Int,
    fragmentCls: Class<out AppBaseFragment>,
    title: String,
    bundle: Bundle = Bundle()
) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls, title).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivityForResult(intent, requestCode, createStartBundle())
    onStartActAddAnim()
}

fun AppBaseFragment.startActivityForResultForOnlyOneFragment(
    requestCode: Int,
    fragmentCls: Class<out AppBaseFragment>,
    titleRes: Int,
    bundle: Bundle = Bundle()
) {
    val intent = createIntentForOnlyOneFragment(context, fragmentCls, titleRes).apply { putExtra("_EXTRA_BUNDLE", bundle) }

    startActivityForResult(intent, requestCode, createStartBundle())
    onStartActAddAnim()
}

//region start Fragment

fun AppBaseFragment.startFragmentForResult(requestCode: Int, fragmentCls: Class<out AppBaseFragment>, titleRes: Int, bundle: Bundle = Bundle()) {
    // Fragment.getString needs the fragment attached to a context. The call then takes the title
    // path, which sets the flag to true.
    startFragmentForResult(requestCode, fragmentCls, getString(titleRes), bundle)
}

fun AppBaseFragment.startFragmentForResult(requestCode: Int, fragmentCls: Class<out AppBaseFragment>, title: String, bundle: Bundle = Bundle()) {
    startActivityForResultForOnlyOneFragment(requestCode, fragmentCls, title, bundle)
}

fun AppBaseFragment.startFragmentForResult(requestCode: Int, fragmentCls: Class<out AppBaseFragment>, bundle: Bundle = Bundle()) {
    startActivityForResultForOnlyOneFragment(requestCode, fragmentCls, bundle)
}

/**
 * The startFragment names only forward to the startActivity overloads and write no extras of their
 * own.
 */
fun AppBaseFragment.startFragment(fragmentCls: Class<out AppBaseFragment>, bundle: Bundle = Bundle()) {
    startActivityForOnlyOneFragment(fragmentCls, bundle)
}

fun AppBaseFragment.startFragment(fragmentCls: Class<out AppBaseFragment>, titleRes: Int, bundle: Bundle = Bundle()) {
    startFragment(fragmentCls, getString(titleRes), bundle)
}

fun AppBaseFragment.startFragment(fragmentCls: Class<out AppBaseFragment>, title: String, bundle: Bundle = Bundle()) {
    startActivityForOnlyOneFragment(fragmentCls, title, bundle)
}

/**
 * Runs addParams with a fresh Bundle as receiver. For example, startFragment(Cls) { putInt("id",
 * 7) } launches with _EXTRA_BUNDLE holding id=7 and no title or flag extra.
 */
fun AppBaseFragment.startFragment(fragmentCls: Class<out AppBaseFragment>, addParams: Bundle.() -> Unit) {
    val params = Bundle()
    addParams(params)
    startFragment(fragmentCls, params)
}

/**
 * This is the same builder for a result. It takes the request-code path without a title, so only
 * the class and bundle extras are written.
 */
fun AppBaseFragment.startFragmentForResult(requestCode: Int, fragmentCls: Class<out AppBaseFragment>, addParams: Bundle.() -> Unit) {
    val params = Bundle()
    addParams(params)
    startFragmentForResult(requestCode, fragmentCls, params)
}

//endregion
