/*
 * Checks the reading side under Robolectric: the tab bar and pager staying in step, back against
 * WebView history, signed urls on the news and video tabs, opening articles, the reading reward on
 * an article's IndexIncomeView, the logged-out cap, and sharing. No page really loads, so
 * navigation is simulated by calling the WebView client's callbacks and pushing history entries
 * through Robolectric shadows by hand. signed is the common check that the app added its signing
 * parameters.
 */
package com.bradarix.toutiao

import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import cn.belmemex.toutiao.R
import com.bradarix.applibs.utils.getUrlParams
import com.bradarix.stub.StubServer
import com.bradarix.toutiao.fragments.maintab.Index_Fragment
import com.bradarix.toutiao.fragments.maintab.TaskFragment
import com.bradarix.toutiao.fragments.maintab.VideosFragment
import com.bradarix.toutiao.fragments.maintab.news.NewsDetailsFragment
import com.bradarix.toutiao.utils.CustomWebView
import com.bradarix.toutiao.widget.IndexIncomeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/**
 * The reading jobs: the main tabs, the news and video pages, the reading reward and sharing.
 */
@RunWith(RobolectricTestRunner::class)
class ReadingTest : AppTest() {

    /**
     * True only when the sign, sign_once and token keys are all present; their values are not
     * checked.
     */
    private fun signed(url: String) = getUrlParams(url).let { it.containsKey("sign") && it.containsKey("sign_once") && it.containsKey("token") }

    @Test
    fun tabsAndPagerMoveTogetherAndBackFollowsTheWebHistory() {
        val main = AppRun.mainTabs()
        val view = main.main.view!!
        val pager = view.findViewById<ViewPager>(R.id.f_main_vp_tabcontent)
        val bar = view.findViewById<BottomNavigationView>(R.id.f_main_bnv_tab)
        bar.selectedItemId = R.id.navigation_task
        // The bar drives the pager (the task item is page 2) and the pager drives the bar (page 3
        // selects the mine item).
        assertEquals(2, pager.currentItem)
        pager.currentItem = 3
        assertEquals(R.id.navigation_mine, bar.selectedItemId)
        pager.currentItem = 0

        val news = AppRun.tab(main, Index_Fragment::class.java)
        val webView = news.view!!.findViewById<WebView>(R.id.webView)
        // the pages the user went through, as the WebView would record them
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).pushEntryToHistory("http://news.example/news/cat?category=2")
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertFalse(webView.canGoBack())
    }

    @Test
    fun newsTabSignsItsPagesAndOpensArticles() {
        AppRun.registeredUser(server)
        val main = AppRun.mainTabs()
        val webView = AppRun.tab(main, Index_Fragment::class.java).view!!.findViewById<WebView>(R.id.webView)
        val first = shadowOf(webView).lastLoadedUrl
        // The first news url is the news site with hide_top_title=true plus the signing
        // parameters.
        assertTrue(first.startsWith("http://news.example?hide_top_title=true") && signed(first))

        val client = shadowOf(webView).webViewClient
        // Category links are taken over (true) and reloaded signed.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://news.example/news/cat?category=3"))
        val category = shadowOf(webView).lastLoadedUrl
        assertTrue(category.startsWith("http://news.example/news/cat") && signed(category))

        // Detail links start NewsDetailsFragment with the url as given, under "url", not signed.
        client.shouldOverrideUrlLoading(webView, "http://news.example/news/detail?newsid=9")
        val article = shadowOf(main).nextStartedActivity
        assertEquals(NewsDetailsFragment::class.java, article.getSerializableExtra("_EXTRA_CLS"))
        assertEquals("http://news.example/news/detail?newsid=9", article.getBundleExtra("_EXTRA_BUNDLE")!!.getString("url"))
    }

    @Test
    fun videoTabSignsInSiteLinksOnly() {
        val main = AppRun.mainTabs()
        val videos = AppRun.tab(main, VideosFragment::class.java)
        val webView = videos.view!!.findViewById<WebView>(R.id.webView)
        assertTrue(signed(shadowOf(webView).lastLoadedUrl))
        val client = shadowOf(webView).webViewClient
        client.shouldOverrideUrlLoading(webView, "http://portal.example/video/play?id=4")
        // A link on the video site is reloaded with the signing parameters appended after "&".
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://portal.example/video/play?id=4&") && signed(shadowOf(webView).lastLoadedUrl))
        client.shouldOverrideUrlLoading(webView, "http://other.example/v?id=5")
        // A link on another host loads unchanged.
        assertEquals("http://other.example/v?id=5", shadowOf(webView).lastLoadedUrl)
        // the up arrow on the tab's own toolbar follows the web history, and goes back a page
        main.main.view!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).currentItem = 1
        val toolbar = videos.view!!.findViewById<Toolbar>(R.id.toolbar)
        client.onPageFinished(webView, "http://portal.example/video")
        // With no history the tab's toolbar has no up arrow; it gets one once the history has two
        // entries and a page finishes.
        assertNull(toolbar.navigationIcon)
        shadowOf(webView).pushEntryToHistory("http://portal.example/video")
        shadowOf(webView).pushEntryToHistory("http://portal.example/video/play?id=4")
        client.onPageFinished(webView, "http://portal.example/video/play?id=4")
        // The up arrow is the toolbar's ImageButton showing the navigation icon; clicking it goes
        // back, leaving one history entry and no arrow, while the app stays open.
        val up = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton && it.drawable === toolbar.navigationIcon }
        AppRun.click(up)
        assertFalse(webView.canGoBack())
        assertNull(toolbar.navigationIcon)
        assertFalse(main.isFinishing)
        // the login form embedded in the task tab shows none
        val login = AppRun.tab(main, TaskFragment::class.java).childFragmentManager.fragments.first()
        assertNull(login.view!!.findViewById<Toolbar>(R.id.toolbar).navigationIcon)
        // the app left by back while the page still loads: its end finds no view and is let be
        main.onBackPressed()
        AppRun.destroyFinished(main)
        // The page end arrives after the activity is destroyed; the test passes as long as it
        // throws nothing.
        client.onPageFinished(webView, "http://portal.example/video")
    }

    /** Opens an article as a reader does: from the app's start, a link on the news tab. */
    private fun article(url: String): android.app.Activity {
        val main = AppRun.mainTabs()
        val webView = AppRun.tab(main, Index_Fragment::class.java).view!!.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
        // Returns the activity the link started.
        return AppRun.followStarted(main)
    }

    @Test
    fun readingFillsTheRewardAndCreditsIt() {
        val phone = AppRun.registeredUser(server)
        val a = "http://news.example/news/detail?newsid=1"
        val c = "http://news.example/news/detail?newsid=2"
        // an article read to 40 bands, closed, and opened again: its bands count once
        var screen = article(a)
        val closed = AppRun.content(screen).view!!.findViewById<CustomWebView>(R.id.webView).also {
            shadowOf(it).webViewClient.onPageStarted(it, a, null)
            it.scrollTo(0, 160 * 40)
        }
        // Gives the app time to count the scroll before the screen closes.
        AppRun.idle(2000)
        AppRun.content(screen).onOptionsItemSelected(RoboMenuItem(R.id.menu_close))
        AppRun.destroyFinished(screen)
        // The closed article's progress callback runs after destruction and must not throw.
        shadowOf(closed).webChromeClient.onProgressChanged(closed, 100)
        screen = article(a)
        val fragment = AppRun.content(screen)
        val webView = fragment.view!!.findViewById<CustomWebView>(R.id.webView)
        val iiv = fragment.view!!.findViewById<IndexIncomeView>(R.id.iiv)
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, a, null)
        webView.scrollTo(0, 160 * 40)
        AppRun.idle(2000)
        // Reopened, the same article shows 40, not 80: the bands read on the first visit are not
        // added again.
        assertEquals(40, iiv.progress)
        webView.scrollTo(0, 160 * 60)
        AppRun.idle(2000)
        // Progress follows the deepest band reached, 60.
        assertEquals(60, iiv.progress)
        // scrolling back changes nothing
        webView.scrollTo(0, 160 * 10)
        AppRun.idle(2000)
        assertEquals(60, iiv.progress)
        // a link, back before scrolling it, the link again: the linked page counts from its own bands
        client.shouldOverrideUrlLoading(webView, c)
        client.onPageStarted(webView, c, null)
        shadowOf(webView).pushEntryToHistory(a)
        shadowOf(webView).pushEntryToHistory(c)
        screen.onBackPressed()
        // Back returns to the first article, leaving one history entry.
        assertFalse(webView.canGoBack())
        client.onPageStarted(webView, a, null)
        client.shouldOverrideUrlLoading(webView, c)
        client.onPageStarted(webView, c, null)
        webView.scrollTo(0, 160 * 30)
        AppRun.idle(2000)
        // The linked page counts from its own zero: 60 + 30 = 90.
        assertEquals(90, iiv.progress)
        // back on the first page only the bands beyond those read before count
        client.onPageStarted(webView, a, null)
        webView.scrollTo(0, 160 * 65)
        AppRun.idle(2000)
        // Only 5 bands beyond the 60 read before count: 95.
        assertEquals(95, iiv.progress)

        // the view fills: one reward, credited on the server, and the count goes on past it
        webView.scrollTo(0, 160 * 80)
        AppRun.waitFor("the reward") { server.balance(phone) == 100 }
        // Waits to show that no second reward is credited.
        AppRun.idle(3000)
        assertEquals(1, server.user(phone).ledger.size)
        assertEquals(10, iiv.progress)

        fragment.onOptionsItemSelected(RoboMenuItem(R.id.menu_close))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aLoggedOutReaderIsHeldAt99() {
        val screen = article("http://news.example/news/detail?newsid=5")
        val view = AppRun.content(screen).view!!
        // Logged out, 100 bands hold at 99, the login prompt shows, and the stub server records no
        // request to /api/fixedBounds.
        view.findViewById<CustomWebView>(R.id.webView).scrollTo(0, 160 * 100)
        AppRun.idle(2000)
        assertEquals(99, view.findViewById<IndexIncomeView>(R.id.iiv).progress)
        assertEquals(View.VISIBLE, view.findViewById<LinearLayout>(R.id.layoutNoLoginShow).visibility)
        assertFalse(server.paths.contains("/api/fixedBounds"))
    }

    @Test
    fun sharingANewsLinkDropsTheTokenAndIsReported() {
        val phone = AppRun.registeredUser(server)
        // A detail url with a token parameter; the shared text keeps newsid and drops the token.
        val url = "http://news.example/news/detail?newsid=3&token=secret-token"
        val screen = article(url)
        AppRun.content(screen).onOptionsItemSelected(RoboMenuItem(R.id.menu_share))
        val popup = shadowOf(app).latestPopupWindow!!
        AppRun.click(popup.contentView.findViewById(R.id.shareToSystem))
        val chooser = shadowOf(screen).nextStartedActivity
        val sent = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals("http://news.example/news/detail?newsid=3", sent)
        assertFalse(popup.isShowing)
        // Sharing closes the popup and is reported to the server, which credits 20 coins.
        AppRun.waitFor("the report") { server.balance(phone) == 20 }
        assertNull(getUrlParams(sent)["token"])
    }
}
