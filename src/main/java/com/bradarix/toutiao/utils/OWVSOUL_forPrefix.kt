/*
 * Intercepts WebView URL loads that match one of the given prefixes and leaves the matching test
 * to subclasses through check. A match that carries no confirm-answer marker reaches checkedTrue.
 * showConfirm runs a JavaScript confirm dialog that navigates to the URL with an ok or cancel
 * marker added. That navigation comes back through onShouldOverrideUrlLoading, where
 * checkIsShowConfirm strips the marker and routes to onConfirmOk or onConfirmCancel.
 */
package com.bradarix.toutiao.utils

import android.webkit.WebView

abstract class OWVSOUL_forPrefix(vararg prefixs: String) : OnWebViewShouldOverrideUrlLoading {
    private val CONFIRM = "_OWVSOUL_Confirm"
    private val CONFIRM_OK = CONFIRM + ".ok"
    private val CONFIRM_CANCEL = CONFIRM + ".cancel"
    private val PROMPT = "_OWVSOUL_Prompt"
    private var prefixs: Array<out String>? = prefixs

    override fun onShouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        if (this.prefixs == null || this.prefixs!!.isEmpty()) //没有前缀，不做任何拦截
            return false
        //遍历检查链接
        for (prefix in this.prefixs!!)
            // The first matching prefix wins, so when prefixes overlap their order decides which
            // prefix is passed on.
            if (check(url, prefix)) {
                if (!checkIsShowConfirm(webView, url, prefix)) {   //判断是否弹窗 类型链接
                    checkedTrue(webView, url, prefix)        //否则表示链接检查成功
                }
                // Any match returns true, whether it was a confirm answer or a normal hit, so the
                // WebView does not load the URL itself.
                return true
            }

        return false
    }

    /**
     * 链接检查是否通过
     */
    protected abstract fun check(url: String, prefix: String): Boolean

    /**
     * 当所有链接检查都通过了，就会调用这里
     *
     * @param webView
     * @param url
     * @param prefix
     */
    protected abstract fun checkedTrue(webView: WebView, url: String, prefix: String)

    /**
     * 弹窗提示一句话
     *
     * @param webView WebView
     * @param msg     信息内容
     */
    protected fun showAlert(webView: WebView, msg: String) {
        // Loading a javascript: URL runs the script in the current page instead of navigating.
        val js = "javascript:alert('$msg')"
        webView.loadUrl(js)
    }

    /**
     * 弹窗询问 类型的链接
     *
     * @param webView WebView
     * @param url     url
     * @param prefix  前缀
     * @param msg     弹窗提示信息内容
     */
    protected fun showConfirm(webView: WebView, url: String, prefix: String, msg: String) {
        // With url equal to prefix the part before the prefix is empty, so the marked URLs would
        // start with the marker rather than the prefix.
        if (url == prefix) {
            showAlert(webView, "url.equals(prefix) can not used showConfirm")
        } else {

            var urlOK = ""
            var urlCANCEL = ""

            if (url.endsWith(prefix)) {
                urlOK = url.substring(0, url.lastIndexOf(prefix)) + CONFIRM_OK + prefix
                urlCANCEL = url.substring(0, url.lastIndexOf(prefix)) + CONFIRM_CANCEL + prefix
            } else {
                urlOK = url + CONFIRM_OK
                urlCANCEL = url + CONFIRM_CANCEL
            }

            val js = "javascript:if(confirm('$msg')){" + "window.location.href='" + urlOK + "';}else{" + "window.location.href='" + urlCANCEL + "';}"

            webView.loadUrl(js)
        }
    }

    /**
     * 检查是否显示 弹窗询问类链接
     */
    private fun checkIsShowConfirm(webView: WebView, url: String, prefix: String): Boolean {
        var b = false

        //如果是链接最后面的
        if (url.endsWith(prefix)) {
            if (url.substring(0, url.lastIndexOf(prefix)).endsWith(CONFIRM_OK)) {
                val a = url.substring(0, url.lastIndexOf(CONFIRM_OK))
                onConfirmOk(webView, a + prefix, prefix)
                b = true
            } else if (url.substring(0, url.lastIndexOf(prefix)).endsWith(CONFIRM_CANCEL)) {
                val a = url.substring(0, url.lastIndexOf(CONFIRM_CANCEL))
                onConfirmCancel(webView, a + prefix, prefix)
                b = true
            }
        } else {
            if (url.endsWith(CONFIRM_OK)) {
                val a = url.substring(0, url.lastIndexOf(CONFIRM_OK))
                onConfirmOk(webView, a, prefix)
                b = true
            } else if (url.endsWith(CONFIRM_CANCEL)) {
                val a = url.substring(0, url.lastIndexOf(CONFIRM_CANCEL))
                onConfirmCancel(webView, a, prefix)
                b = true
            }

        }
        // True only when a marker was found, which makes the caller skip checkedTrue.
        return b
    }

    /**
     * 弹窗询问 ok
     */
    protected fun onConfirmOk(webView: WebView, url: String, prefix: String) {

    }

    /**
     * 弹窗询问 cancel
     */
    protected fun onConfirmCancel(webView: WebView, url: String, prefix: String) {

    }


    /**
     * 弹窗填写信息
     *
     * @param webView  WebView
     * @param url      url
     * @param prefix   前缀
     * @param question 问题
     * @param defAsk   默认回答
     */
    @JvmOverloads
    protected fun showPrompt(webView: WebView, url: String, prefix: String, question: String, defAsk: String = "") {
        val js = "javascript:window.location.href=prompt('$question','$defAsk')"
    }

    /**
     * 检查是否显示 弹窗填入 类链接
     */
    private fun checkIsShowPrompt(webView: WebView, url: String, prefix: String): Boolean {
        return false
    }
}
