/*
 * Shows an agreement page in a web view and reports the user's choice. A load-state view covers
 * the agreement layout while the page loads or after it fails. The web view client swaps the two
 * layouts as pages start, fail and finish, and a click on the error view reloads the page. The
 * agree and disagree buttons forward true or false to onAppAgreementSelectCallback.
 */
package com.bradarix.toutiao.fragments.init

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.RelativeLayout

import cn.belmemex.toutiao.R

import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.applibs.utils.addSystemParamsAndSign
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.widget.LoadStateView
import com.bradarix.toutiao.utils.CustomWebView
import com.bradarix.toutiao.utils.CustomWebViewClient
import com.bradarix.toutiao.utils.getCustomWebViewClient
import com.bradarix.toutiao.utils.setCustomWebViewClient
import com.bradarix.toutiao.utils.setDefSettings

class AppAgreementFragment : AppBaseFragment() {
    companion object {
        /**
         * No shown code changes it, because the setter is private and nothing in this class writes
         * it.
         */
        var agreementVersion = 1
            private set
    }

    interface OnAppAgreementSelectCallback {
        fun onAgreementSelected(isAgree: Boolean)
    }

    /**
     * While this is null, both button taps are ignored through the safe call.
     */
    var onAppAgreementSelectCallback: OnAppAgreementSelectCallback? = null

    val url = "http://app.example/views/news/user.html"

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_app_agreement, container, false)
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Before any page event arrives, the loading layout is shown and the agreement layout
        // hidden, so the user never sees an empty agreement.
        getView()!!.findViewById<RelativeLayout>(R.id.layoutLoadAgreement)?.apply {
            visibility = View.VISIBLE
        }
        getView()!!.findViewById<RelativeLayout>(R.id.layoutAgreement)?.apply {
            visibility = View.INVISIBLE
        }

        getView()!!.findViewById<LoadStateView>(R.id.lsvLoadAgreement).setLoadingView(R.layout.layout_app_agreement_loading)
        // Clicking the error view reloads the same URL, extended by addSystemParamsAndSign.
        getView()!!.findViewById<LoadStateView>(R.id.lsvLoadAgreement).setLoadErrorView(R.layout.layout_app_agreement_load_error) {
            // retry loading the agreement when the error view is clicked
            (it?.clicksNDBL(this@AppAgreementFragment))?.subscribe {
                // This reload fires onPageStarted, which switches the screen back to the loading
                // state.
                getView()!!.findViewById<CustomWebView>(R.id.webView)?.apply {
                    loadUrl(addSystemParamsAndSign(this@AppAgreementFragment.url))
                }
            }
        }
        // Settings and the client are applied before the first loadUrl, so that first load already
        // uses them.
        getView()!!.findViewById<CustomWebView>(R.id.webView).setDefSettings()
        getView()!!.findViewById<CustomWebView>(R.id.webView).setCustomWebViewClient(object : CustomWebViewClient() {
            // Set by onReceivedError and cleared at each onPageStarted, this flag stops
            // onPageFinished from covering the error view with the agreement layout, since the
            // WebView also calls onPageFinished after a failed load.
            var isError = false
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                getView()?.findViewById<RelativeLayout>(R.id.layoutLoadAgreement)?.apply {
                    visibility = View.VISIBLE
                }
                getView()?.findViewById<RelativeLayout>(R.id.layoutAgreement)?.apply {
                    visibility = View.INVISIBLE
                }
                // Every new load, including a retry, starts from the loading state with the
                // agreement hidden.
                getView()?.findViewById<LoadStateView>(R.id.lsvLoadAgreement)?.toLoading()
                isError = false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Only a load with no error reveals the agreement and ends the loading state;
                // after an error the error view stays up until a retry.
                if (!isError) {
                    getView()?.findViewById<RelativeLayout>(R.id.layoutLoadAgreement)?.apply {
                        visibility = View.INVISIBLE
                    }
                    getView()?.findViewById<RelativeLayout>(R.id.layoutAgreement)?.apply {
                        visibility = View.VISIBLE
                    }
                    getView()?.findViewById<LoadStateView>(R.id.lsvLoadAgreement)?.toLoadEnd()
                }
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                getView()?.findViewById<RelativeLayout>(R.id.layoutLoadAgreement)?.apply {
                    visibility = View.VISIBLE
                }
                getView()?.findViewById<RelativeLayout>(R.id.layoutAgreement)?.apply {
                    visibility = View.INVISIBLE
                }
                // The error view is shown with a null argument, and its click handler, set above,
                // starts the retry.
                getView()?.findViewById<LoadStateView>(R.id.lsvLoadAgreement)?.toLoadError(null)
                isError = true
            }
        })
        getView()!!.findViewById<CustomWebView>(R.id.webView).getCustomWebViewClient().defFinalLastWebViewShouldOverrideUrlLoading()
        // The URL is extended by addSystemParamsAndSign on every load, both here and on retry.
        getView()!!.findViewById<CustomWebView>(R.id.webView).loadUrl(addSystemParamsAndSign(url))

        getView()!!.findViewById<Button>(R.id.btnAgree).apply {
            // Both buttons only forward the choice; this fragment neither closes itself nor
            // records the answer.
            clicksNDBL(this@AppAgreementFragment).subscribe {
                onAppAgreementSelectCallback?.onAgreementSelected(true)
            }
        }
        getView()!!.findViewById<Button>(R.id.btnNotAgree).apply {
            clicksNDBL(this@AppAgreementFragment).subscribe {
                onAppAgreementSelectCallback?.onAgreementSelected(false)
            }
        }
    }

}
