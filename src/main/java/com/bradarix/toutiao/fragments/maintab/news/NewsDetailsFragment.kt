/*
 * Shows a news page in a web view and turns how far the reader scrolls into progress on an income
 * widget. Scroll depth is counted in bands of sc dip. When a new page starts or the fragment is
 * destroyed, the highest band reached is stored per url through the url-count helpers, so only
 * bands beyond the stored ones add progress. Progress carried between pages lives in
 * oldCalculateIncome and is read into count whenever a page starts. Each time the widget reports
 * one more unit, startAddOneAnim credits countM and plays a floating label animation.
 */
package com.bradarix.toutiao.fragments.maintab.news

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import cn.belmemex.toutiao.R

import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.applibs.framework.startFragment
import com.bradarix.applibs.utils.addAnimationEndListener
import com.bradarix.applibs.utils.addAnimationStartListener
import com.bradarix.applibs.utils.addSystemParamsAndSign
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.getUrlHost
import com.bradarix.applibs.utils.getUrlParams
import com.bradarix.applibs.utils.isLogined
import com.bradarix.framework.display.DisplayUtils
import com.bradarix.toutiao.fragments.maintab.Index1Fragment
import com.bradarix.toutiao.fragments.maintab.user.LoginFragment
import com.bradarix.toutiao.utils.CustomWebChromeClient
import com.bradarix.toutiao.utils.CustomWebView
import com.bradarix.toutiao.utils.CustomWebViewClient
import com.bradarix.toutiao.utils.OnWebViewShouldOverrideUrlLoading
import com.bradarix.toutiao.utils.addMoney
import com.bradarix.toutiao.utils.getAndPutUrlCount
import com.bradarix.toutiao.utils.getCustomWebViewClient
import com.bradarix.toutiao.utils.getUrlCount
import com.bradarix.toutiao.utils.oldCalculateIncome
import com.bradarix.toutiao.utils.putUrlCount
import com.bradarix.toutiao.utils.setCustomWebViewClient
import com.bradarix.toutiao.utils.setDefSettings
import com.bradarix.toutiao.utils.share
import com.bradarix.toutiao.widget.IndexIncomeView

import io.reactivex.functions.Consumer

class NewsDetailsFragment : AppBaseFragment() {

    private var shareMenu: MenuItem? = null
    /**
     * Url of the page now showing. onPageStarted updates it, sharing reads it, and onDestroy
     * stores its band count under it.
     */
    private var url = ""

    /**
     * Holds the last started label animation so that a new one can cancel it first.
     */
    private var anim: Animator? = null

    /**
     * Height of one counted band, in dip.
     */
    private val sc=160
    /**
     * Amount credited by addMoney for each unit and shown as the text of the floating label.
     */
    private val countM=100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_news_details, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireView().findViewById<CustomWebView>(R.id.webView)).setDefSettings()
        // Shows pB while a page loads and hides it once loading reaches 100.
        requireView().findViewById<CustomWebView>(R.id.webView).webChromeClient = object : CustomWebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    getView()?.findViewById<ProgressBar>(R.id.pB)?.visibility = View.GONE
                } else {
                    getView()?.findViewById<ProgressBar>(R.id.pB)?.max = 100
                    getView()?.findViewById<ProgressBar>(R.id.pB)?.progress = newProgress
                    getView()?.findViewById<ProgressBar>(R.id.pB)?.visibility = View.VISIBLE
                }
            }
        }

        requireView().findViewById<CustomWebView>(R.id.webView).getCustomWebViewClient()
                .defFinalLastWebViewShouldOverrideUrlLoading()
        requireView().findViewById<CustomWebView>(R.id.webView)
                .setCustomWebViewClient(object : CustomWebViewClient() {
                    init {
                        addDefOWVSOULS()
                        setFinalLastWebViewShouldOverrideUrlLoading(object : OnWebViewShouldOverrideUrlLoading {
                            // Loads every link inside this same web view and returns true, so the
                            // system does not take over navigation.
                            override fun onShouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                                // Own-site links get the system parameters and signature appended
                                if (url.startsWith("http://app.example/")){
                                    webView.loadUrl(addSystemParamsAndSign(url))
                                }else{
                                    webView.loadUrl(url)
                                }
                                return true
                            }
                        })
                    }
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)

                        // Takes the larger of the bands stored at the last page start and the
                        // bands reached since, so the count handed over for the previous url never
                        // drops.
                        val i=if (lastCalculateHeight > calculateHeight) lastCalculateHeight else calculateHeight
                        // Passes the previous page's url and band count to the helper; its result
                        // becomes the stored band count for the page that is starting.
                        lastCalculateHeight = getAndPutUrlCount(url!!, this@NewsDetailsFragment.url, i)
                        this@NewsDetailsFragment.url = url
                        // The page that starts counts from the bands stored for it.
                        calculateHeight = lastCalculateHeight

                        // Puts the scroll threshold (px) past the bands (dip) already stored for
                        // this url, so reloading a page does not count them again.
                        lastScrollY = (lastCalculateHeight * sc * view!!.resources.displayMetrics.density).toInt()

                        // Progress for the new page starts from what earlier pages left in
                        // oldCalculateIncome.
                        count = oldCalculateIncome
                    }
                })
        // Throws if the fragment was started without arguments. Callers must supply the url under
        // the key "url".
        url = arguments!!.getString("url")
        // A new screen starts from the bands stored for its url.
        lastCalculateHeight = getUrlCount(url)
        // This load also runs onPageStarted, which sets lastScrollY and count for the first page.
        requireView().findViewById<CustomWebView>(R.id.webView).loadUrl(url)

        // With a maximum of 100, the cap of 99 for users who are not logged in keeps the bar just
        // short of full.
        requireView().findViewById<IndexIncomeView>(R.id.iiv).max=100
        requireView().findViewById<CustomWebView>(R.id.webView).setOnScrollListener { _, _ ->
            val sy=requireView().findViewById<CustomWebView>(R.id.webView).scrollY
            // Only new maximum scroll positions count, so scrolling back up and down again adds
            // nothing.
            if (sy>lastScrollY) {
                lastScrollY = sy
                // Rounds the dip distance up to whole bands: if px2dip returns 500, h is (500 +
                // 159) / 160 = 4.
                val h = (DisplayUtils.px2dip(context, lastScrollY) + sc - 1) / sc
                calculateIncome(h)
            }
        }

        count=oldCalculateIncome
        // Shows the progress carried over from earlier pages before any scrolling happens.
        requireView().findViewById<IndexIncomeView>(R.id.iiv).setProgressForAnimByWorth(count)

        requireView().findViewById<TextView>(R.id.tv).text=countM.toString()
        // A tap on the income widget sends users who are not logged in to the login screen.
        // Logged-in users see no reaction.
        requireView().findViewById<IndexIncomeView>(R.id.iiv).clicksNDBL(this).subscribe(Consumer<Unit>{
            if (!isLogined()){
                startFragment(LoginFragment::class.java)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_new_details, menu)
        // shareMenu is only stored here; the share action is handled in onOptionsItemSelected by
        // item id.
        shareMenu=menu?.findItem(R.id.menu_share)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item!=null&&item.itemId == R.id.menu_close) {
            tryFinishParentActRunOnlyOneFragmentActivity()
            true
        }else if (item!=null&&item.itemId==R.id.menu_share) {
            // Rebuilds the link to share from the host and the query parameters, leaving out
            // "token".
            val host=getUrlHost(url)
            val params=getUrlParams(url)
            val paramsc=params.toMutableMap()
            paramsc.remove("token")
            val result=StringBuilder(host)
            result.append("?")
            paramsc.entries.forEach {
                result.append(it.key).append("=").append(it.value).append("&")
            }
            // Drops the final character. That is the trailing "&", or the "?" when no parameters
            // remain. For example, parameters id=5 and token=abc give host?id=5.
            result.deleteCharAt(result.length-1)
            share(result.toString())
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressedRunOnlyOneFragmentActivity(): Boolean {
        return if (requireView().findViewById<CustomWebView>(R.id.webView) == null) {
            super.onBackPressedRunOnlyOneFragmentActivity()
        } else {
            // Back first steps through the web view's own history and leaves the screen only when
            // there is none.
            if (requireView().findViewById<CustomWebView>(R.id.webView).canGoBack()) {
                requireView().findViewById<CustomWebView>(R.id.webView).goBack()
                true
            } else {
                super.onBackPressedRunOnlyOneFragmentActivity()
            }
        }
    }

    override fun onDestroy() {
        // Stores the larger band count for the current url so that reopening it does not count the
        // same bands again.
        val i=if (lastCalculateHeight > calculateHeight) lastCalculateHeight else calculateHeight
        putUrlCount(url, i)
        super.onDestroy()
    }

    /**
     * Bands reached on the current page by the latest scroll.
     */
    private var calculateHeight =0

    /**
     * Deepest scroll position counted so far, in px.
     */
    private var lastScrollY = 0
    /**
     * Bands already stored for the current url when its page started. Only bands above this add
     * progress.
     */
    private var lastCalculateHeight = 0
    private var nowCalculateHeight =0

    /**
     * Progress value at the start of the current page. calculateIncome adds new bands to it
     * without changing it.
     */
    private var count=0

    /**
     * Called with the band count for the current scroll depth. It does nothing until that count
     * passes the stored one.
     */
    fun calculateIncome(height : Int) {
        calculateHeight = height
        if (lastCalculateHeight < calculateHeight) {
            // For example, a count of 40, 60 bands stored for the url and 63 reached give a worth
            // of 43.
            val worth=count+calculateHeight-lastCalculateHeight
            // Users who are not logged in are held at 99 and shown the login prompt layout.
            // oldCalculateIncome is not updated, so later pages cannot carry past the cap.
            if (!isLogined()&&worth>99){
                requireView().findViewById<IndexIncomeView>(R.id.iiv).setProgressForAnimByWorth(99) {
                    // pass
                }
                requireView().findViewById<LinearLayout>(R.id.layoutNoLoginShow).visibility=View.VISIBLE
            }else {
                requireView().findViewById<LinearLayout>(R.id.layoutNoLoginShow).visibility=View.GONE
                // Saves the new progress so the next page start and the next screen continue from
                // it.
                oldCalculateIncome = worth
                requireView().findViewById<IndexIncomeView>(R.id.iiv)
                        .setProgressForAnimByWorth(worth, onAddOne = {
                            startAddOneAnim()
                        })
            }
        }
    }

    /**
     * Credits countM, then flies the tv label from its resting place to the centre of
     * layoutNewsDetails.
     */
    private fun startAddOneAnim(){
        this.addMoney(countM)

        anim?.cancel()
        // The start and centre positions are measured on the first run and cached in the label's
        // tag. The end listener puts the label back at the start, so the cached values stay valid.
        var tag=requireView().findViewById<TextView>(R.id.tv).tag
        if (tag==null){
            tag=Index1Fragment.VHAnim(
                    requireView().findViewById<TextView>(R.id.tv).x,
                    requireView().findViewById<TextView>(R.id.tv).y,
                    (requireView().findViewById<RelativeLayout>(R.id.layoutNewsDetails).measuredWidth - requireView().findViewById<TextView>(R.id.tv).measuredWidth)/2f,
                    (requireView().findViewById<RelativeLayout>(R.id.layoutNewsDetails).measuredHeight - requireView().findViewById<TextView>(R.id.tv).measuredHeight)/2f)
            requireView().findViewById<TextView>(R.id.tv).tag=tag
        }
        val va=tag as Index1Fragment.VHAnim
        val anim1 = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv), "alpha", 0f, 1f)
        val animX = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv), "X", va.x, va.tx)
        animX.duration = 500L
        val animY = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv), "Y", va.y, va.ty)
        animY.duration = 500L
        val anim4 = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv), "alpha", 1f, 0f)
        anim4.duration = 500L
        val anim5 = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv), "scaleX", 0.5f, 3.5f)
        anim5.duration = 500L
        val anim6 = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv), "scaleY", 0.5f, 3.5f)
        anim6.duration = 500L
        val anim7 = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv), "scaleX", 3.5f, 0f)
        anim7.duration = 500L
        val anim8 = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv), "scaleY", 3.5f, 0f)
        anim8.duration = 500L
        // Fade in, move to the centre, grow, then shrink away
        val animatorSet = AnimatorSet()
        // anim1 uses the ObjectAnimator default duration; every later step lasts 500 ms.
        animatorSet.play(anim1).before(animX)
        animatorSet.play(animX).with(animY)
        animatorSet.play(anim5).after(animY)
        animatorSet.play(anim5).with(anim6)
        animatorSet.play(anim7).after(anim6)
        animatorSet.play(anim7).with(anim8)
        // Resets the label to hidden, half size and its start position, so the next run begins
        // from the same state.
        animatorSet.addAnimationEndListener {
            requireView().findViewById<TextView>(R.id.tv).alpha=0f
            requireView().findViewById<TextView>(R.id.tv).x=va.x
            requireView().findViewById<TextView>(R.id.tv).y=va.y
            requireView().findViewById<TextView>(R.id.tv).scaleX=0.5f
            requireView().findViewById<TextView>(R.id.tv).scaleY=0.5f
        }
        // Hides and shrinks the label as the set starts, so the fade-in begins from nothing.
        animatorSet.addAnimationStartListener {
            requireView().findViewById<TextView>(R.id.tv).scaleX=0.5f
            requireView().findViewById<TextView>(R.id.tv).scaleY=0.5f
            requireView().findViewById<TextView>(R.id.tv).alpha=0f
        }
        animatorSet.start()
        this.anim=animatorSet
    }

    /**
     * Holds a start position, x and y, and a target position, tx and ty.
     */
    class VHAnim(var x:Float,var y:Float,var tx:Float,var ty:Float)
}
