/*
 * Drives the money screens under Robolectric against the stub server `server`. It covers the task
 * tab's login, check-in, day repair and task routing, paged income, invite sharing, the withdrawal
 * form, feedback, the mine tab's entries, web pages and the crash handler. Each test builds its
 * screen through AppRun helpers, acts on views by id, then uses AppRun.waitFor until the UI or the
 * stub server shows the result, since the app's requests complete asynchronously. Coins are
 * credited straight through the API with earn, and screens the app starts are identified with
 * opened. Balances, ledgers and feedback are read back from the stub server by phone number.
 */
package com.bradarix.toutiao

import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.utils.retrofit
import com.bradarix.framework.appcrash.AppCrashRestartHandler
import com.bradarix.stub.StubServer
import com.bradarix.toutiao.fragments.maintab.MineFragment
import com.bradarix.toutiao.fragments.maintab.TaskFragment
import com.bradarix.toutiao.fragments.maintab.task.CanMakeMoneyFragment
import com.bradarix.toutiao.fragments.maintab.user.IncomeFragment
import com.bradarix.toutiao.fragments.maintab.user.InviteFragment
import com.bradarix.toutiao.fragments.maintab.user.LoginFragment
import com.bradarix.toutiao.fragments.maintab.user.MallFragment
import com.bradarix.toutiao.fragments.maintab.user.ProblemFeedbackFragment
import com.bradarix.toutiao.fragments.maintab.user.SettingFragment
import com.bradarix.toutiao.fragments.maintab.user.mall.MallOrderFragment
import com.bradarix.toutiao.fragments.maintab.user.mall.MallWithdrawalsZFBFragment
import com.bradarix.toutiao.fragments.maintab.user.system.SystemAboutFragment
import com.bradarix.toutiao.fragments.maintab.user.system.SystemUserAgreementFragment
import com.bradarix.toutiao.fragments.webview.WebViewFragment
import com.bradarix.toutiao.httpapis.NewsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The task centre, income, invites, withdrawals, feedback, the mine tab's other entries and the
 * crash handler, against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class MoneyTest : AppTest() {

    /**
     * Builds a NewsService on the shared retrofit and calls addMoneys, blocking on the first
     * emission so the credit is on the server before the test goes on; the later balance checks
     * show it lands on the logged-in user.
     */
    private fun earn(coins: Int) = retrofit.create(NewsService::class.java).addMoneys(coins).blockingFirst()

    /**
     * Pops the next activity started from the given one and returns its "_EXTRA_CLS" extra, the
     * fragment class that container activity shows; each call consumes one started intent, so
     * successive calls see successive starts, and it throws if nothing was started.
     */
    private fun opened(from: android.app.Activity) = shadowOf(from).nextStartedActivity.getSerializableExtra("_EXTRA_CLS")

    @Test
    fun taskCentreLogsInThenChecksInAndRoutesTasks() {
        val main = AppRun.mainTabs()
        val task = AppRun.tab(main, TaskFragment::class.java)
        val v = task.view!!
        // Before login the task tab shows its logged-out layout with the login form embedded as a
        // child fragment.
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.layoutLoginNotShow).visibility)
        // logging in on the embedded form loads the tasks
        val login = task.childFragmentManager.fragments.filterIsInstance<LoginFragment>().first().view!!
        login.findViewById<EditText>(R.id.etPhoneNo).setText("13800000021")
        AppRun.click(login.findViewById<TextView>(R.id.btnGetPhoneCheckCode))
        // The stub server keeps the SMS code it issued for each phone; the test waits for it and
        // types it in as a user reading the message would.
        AppRun.waitFor("the code") { server.smsCode("13800000021") != null }
        login.findViewById<EditText>(R.id.etPhoneCheckCode).setText(server.smsCode("13800000021"))
        AppRun.click(login.findViewById<Button>(R.id.btnLogin))
        val list = v.findViewById<RecyclerView>(R.id.rvTaskList)
        // Ten rows, written as 1 + 3 + 1 + 5 to match the header-then-rows layout that RulesTest
        // checks for the adapter's two groups; once they arrive the logged-in layout is shown.
        AppRun.waitFor("the tasks") { list.adapter.itemCount == 1 + 3 + 1 + 5 }
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.layoutLoginShow).visibility)

        // the week: seven days before today, today on its button
        val week = v.findViewById<LinearLayout>(R.id.layoutTaskCheckInListLoaded)
        AppRun.waitFor("the week") { week.childCount == 7 }
        val today = v.findViewById<LinearLayout>(R.id.layoutTodayCheckIn)
        assertTrue(today.isEnabled)
        AppRun.click(today)
        // The check-in is confirmed by its toast; after it the button is disabled and relabelled,
        // and the server balance of 10 shows one check-in credits 10 coins.
        AppRun.waitFor("the check-in") { toast() == app.getString(R.string.task_check_in_today_ok_) }
        assertFalse(today.isEnabled)
        assertEquals(app.getString(R.string.task_today_check_in_ok), v.findViewById<TextView>(R.id.tvTodayCheckIn).text.toString())
        assertEquals(10, server.balance("13800000021"))

        // a missed day: the repair dialog, paid in coins
        earn(100)
        // Child 6 is the last of the seven past days and stands for a missed day; clicking it
        // opens an AlertDialog whose positive button confirms the repair.
        AppRun.click(week.getChildAt(6))
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Four ledger entries: the check-in, the 100 earned, the repair charge and the repaired
        // day's credit, so the balance is 10 + 100 - 99 + 10 = 121, a repair costing 99 and
        // crediting the day's 10.
        AppRun.waitFor("the repair") { server.user("13800000021").ledger.size == 4 }
        assertEquals(10 + 100 - 99 + 10, server.balance("13800000021"))

        // task buttons route by go_type
        fun submit(position: Int): TextView {
            // A holder exists only for laid-out rows, so the row is scrolled into view and the
            // loop idled before its submit button is looked up.
            list.scrollToPosition(position)
            AppRun.idle()
            return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iTvTaskDetailSubmit)
        }
        // rows span the list, a 2 px line between them
        val first = submit(1).let { list.findViewHolderForAdapterPosition(1).itemView }
        val second = list.findViewHolderForAdapterPosition(2).itemView
        assertEquals(list.width, first.width)
        assertEquals(first.bottom + 2, second.top)
        AppRun.click(submit(1)) // bind phone: the settings
        assertEquals(SettingFragment::class.java, opened(main))
        AppRun.click(submit(7)) // watch videos: the video tab
        // The video task switches the main pager to page 1 instead of starting an activity.
        assertEquals(1, main.main.view!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).currentItem)
        AppRun.click(submit(8)) // invite friends
        assertEquals(InviteFragment::class.java, opened(main))
        AppRun.click(submit(9)) // a web page with its url
        // The intent is read whole because both extras are checked: the container class, and the
        // page url inside "_EXTRA_BUNDLE" under EXTRA_URL.
        val page = shadowOf(main).nextStartedActivity
        assertEquals(WebViewFragment::class.java, page.getSerializableExtra("_EXTRA_CLS"))
        assertEquals("http://app.example/views/news/makemoney.html", page.getBundleExtra("_EXTRA_BUNDLE")!!.getString(WebViewFragment.EXTRA_URL))

        // recent rewards, and how to make money
        main.main.view!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).currentItem = 2
        val incentive = v.findViewById<LinearLayout>(R.id.layoutIncentiveInfo)
        AppRun.waitFor("the rewards") { incentive.visibility == View.VISIBLE }
        val lines = (0 until incentive.childCount).map { (incentive.getChildAt(it) as TextView).text.toString() }
        // Each reward line is the user's name, two spaces, a time in seconds ago, and the amount
        // last.
        assertTrue(lines.toString(), lines.all { it.startsWith(server.user("13800000021").name + "  ") && it.contains("秒前") })
        // The amounts are compared sorted, so their order is not checked: the check-in credit, the
        // repaired day's credit and the 100 earned; the repair charge does not appear.
        assertEquals(listOf("+10 金币", "+10 金币", "+100 金币"), lines.map { it.substringAfterLast("  ") }.sorted())
        AppRun.click(v.findViewById(R.id.layoutHowMakeMoney))
        // The "how to make money" entry opens CanMakeMoneyFragment.
        assertEquals(CanMakeMoneyFragment::class.java, opened(main))
    }

    @Test
    fun incomePagesWithDayHeaders() {
        // Registers a user on the stub server, returning its phone; the app's later requests act
        // as that user.
        val phone = AppRun.registeredUser(server)
        // Twelve credits of 1 to 12 coins, one ledger entry each, more than the ten a first page
        // holds.
        repeat(12) { earn(it + 1) }
        val screen = AppRun.screen(IncomeFragment::class.java)
        val list = AppRun.content(screen).view!!.findViewById<RecyclerView>(R.id.rvIncome)
        val adapter = list.adapter as com.bradarix.applibs.adapter.rv.PageAdapter<*, *>
        // The first page holds ten entries; the cast lets the test count data rows through the
        // PageAdapter.
        AppRun.waitFor("the first page") { adapter.getDataCount() == 10 }
        // scrolling to the end loads the next page
        AppRun.dragUp(list)
        AppRun.dragUp(list)
        AppRun.waitFor("the next page") { adapter.getDataCount() == 12 }
        list.scrollToPosition(0)
        AppRun.idle()
        // Throws if the row at that position is not laid out.
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        // newest first; the day's header above its first row only
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.iLayoutIncomeDetailsGroup).visibility)
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.iLayoutIncomeDetailsGroup).visibility)
        assertEquals(row(0).bottom + 2, row(1).top) // a line between the rows
        // The newest credit, 12, is on top with a plus sign.
        assertEquals("+12", row(0).findViewById<TextView>(R.id.iTvIncomeDetailsMoney).text.toString())
        // The balance is the sum 1 + 2 + … + 12 = 78.
        assertEquals(server.balance(phone), (1..12).sum())
    }

    @Test
    fun inviteSharesTheCode() {
        val phone = AppRun.registeredUser(server)
        val screen = AppRun.screen(InviteFragment::class.java)
        AppRun.click(AppRun.content(screen).view!!.findViewById(R.id.layoutInvite))
        // Tapping invite shows a share popup; its system entry starts the chooser, whose wrapped
        // intent's EXTRA_TEXT must carry the user's invite code held by the stub server.
        AppRun.waitFor("the invite") { shadowOf(app).latestPopupWindow != null }
        AppRun.click(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.shareToSystem))
        val chooser = shadowOf(screen).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertTrue(text, text.contains(server.user(phone).code))
    }

    @Test
    fun withdrawChecksTheFormThenOrders() {
        val phone = AppRun.registeredUser(server)
        // Enough coins for the chosen goods: 1000 remain after the order, so the item at position
        // 1 costs 5000.
        earn(6000)
        val screen = AppRun.screen(MallWithdrawalsZFBFragment::class.java)
        val v = AppRun.content(screen).view!!
        val goods = v.findViewById<RecyclerView>(R.id.rvMallGoodsDetails)
        AppRun.waitFor("the goods") { goods.adapter.itemCount == 4 }
        val submit = v.findViewById<Button>(R.id.btnSetSubmit)
        AppRun.click(submit)
        // Each missing input is reported by a toast equal to the empty field's hint, checked in
        // order: account, then name, then the goods selection.
        assertEquals(v.findViewById<EditText>(R.id.etMallZFBAccount).hint.toString(), toast())
        v.findViewById<EditText>(R.id.etMallZFBAccount).setText("me@example.com")
        AppRun.click(submit)
        assertEquals(v.findViewById<EditText>(R.id.etMallZFBName).hint.toString(), toast())
        v.findViewById<EditText>(R.id.etMallZFBName).setText("张三")
        AppRun.click(submit)
        assertEquals(app.getString(R.string.mall_withdrawals_zfb_goods_select_null), toast())
        // The goods list is measured and laid out by hand at 480 × 800 so the holder at position 1
        // exists before it is clicked.
        goods.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        goods.layout(0, 0, 480, 800)
        AppRun.click(goods.findViewHolderForAdapterPosition(1)!!.itemView)
        AppRun.click(submit)
        // A successful order finishes the form and opens MallOrderFragment.
        AppRun.waitFor("the order") { screen.isFinishing }
        assertEquals(1000, server.balance(phone))
        assertEquals(MallOrderFragment::class.java, opened(screen))

        val orders = AppRun.screen(MallOrderFragment::class.java)
        val list = AppRun.content(orders).view!!.findViewById<RecyclerView>(R.id.rvMallOrders)
        // The order list is awaited until it holds the one order placed above.
        AppRun.waitFor("the orders") { list.adapter.itemCount >= 1 && (list.adapter as com.bradarix.applibs.adapter.rv.PageAdapter<*, *>).getDataCount() == 1 }
    }

    @Test
    fun feedbackReachesTheServer() {
        val screen = AppRun.screen(ProblemFeedbackFragment::class.java)
        val v = AppRun.content(screen).view!!
        AppRun.click(v.findViewById<Button>(R.id.btnSetSubmit))
        // Empty feedback is refused with a toast equal to the field's hint.
        assertEquals(v.findViewById<EditText>(R.id.etProblemFeedback).hint.toString(), toast())
        v.findViewById<EditText>(R.id.etProblemFeedback).setText("视频打不开")
        v.findViewById<EditText>(R.id.etConn).setText("13800000000")
        AppRun.click(v.findViewById<Button>(R.id.btnSetSubmit))
        AppRun.waitFor("the feedback") { screen.isFinishing }
        // The stub server stores the text and the contact joined with " | ".
        assertEquals(listOf("视频打不开 | 13800000000"), server.feedbacks())
    }

    @Test
    fun mineTabsOtherEntries() {
        val main = AppRun.mainTabs()
        val v = AppRun.tab(main, MineFragment::class.java).view!!
        // One file in the image cache subfolder and one at the cache root; clearing must leave
        // cacheDir with no entries at all, subfolders included.
        File(app.cacheDir, "image_manager_disk_cache").apply { mkdirs() }.resolve("a.0").writeText("picture")
        File(app.cacheDir, "page.tmp").writeText("page")
        AppRun.click(v.findViewById(R.id.f_mine_layout_fun_clear))
        assertEquals(app.getString(R.string.mine_fun_clear_ok_toast), toast())
        assertEquals(0, app.cacheDir.listFiles()!!.size)
        AppRun.click(v.findViewById(R.id.f_mine_layout_fun_score))
        // Scoring opens the store's details page for the app's package through a market: URI.
        assertEquals("market://details?id=cn.belmemex.toutiao", shadowOf(main).nextStartedActivity.dataString)
        AppRun.click(v.findViewById(R.id.f_mine_layout_fun_agreement))
        assertEquals(SystemUserAgreementFragment::class.java, opened(main))
        AppRun.click(v.findViewById(R.id.f_mine_layout_fun_about))
        assertEquals(SystemAboutFragment::class.java, opened(main))
        AppRun.click(v.findViewById(R.id.f_mine_layout_fun_feedback))
        assertEquals(ProblemFeedbackFragment::class.java, opened(main))

        // an update: the dialog, whose update starts a download
        server.publishVersion("2.0", "新功能", "http://service.example/app-2.0.apk", false)
        AppRun.click(v.findViewById(R.id.f_mine_layout_fun_update))
        AppRun.waitFor("the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        // Confirming the update enqueues exactly one DownloadManager request.
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager)
        assertEquals(1, downloads.requestCount)

        // about: the version, and its agreement link
        val about = AppRun.screen(SystemAboutFragment::class.java)
        // The about screen shows the installed version, which contains "1.0".
        assertTrue(AppRun.content(about).view!!.findViewById<TextView>(R.id.tvAboutVersion).text.contains("1.0"))
        AppRun.click(AppRun.content(about).view!!.findViewById(R.id.tvAboutAgreement))
        assertEquals(SystemUserAgreementFragment::class.java, opened(about))
    }

    @Test
    fun webPagesAndTheirMenus() {
        val page = AppRun.screen(WebViewFragment::class.java, Bundle().apply { putString(WebViewFragment.EXTRA_URL, "http://app.example/views/a.html") })
        val webView = AppRun.content(page).view!!.findViewById<WebView>(R.id.webView)
        // The loaded url must begin with the given one; anything appended after it is not checked.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://app.example/views/a.html"))
        // The close menu item finishes the hosting activity.
        AppRun.content(page).onOptionsItemSelected(RoboMenuItem(R.id.menu_close))
        assertTrue(page.isFinishing)

        val mall = AppRun.screen(MallFragment::class.java)
        assertNotNull(shadowOf(AppRun.content(mall).view!!.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The mall's zfb menu item opens the withdrawal form.
        AppRun.content(mall).onOptionsItemSelected(RoboMenuItem(R.id.menu_mall_zfb))
        assertEquals(MallWithdrawalsZFBFragment::class.java, opened(mall))
        // left by back while the shop page loads: its progress finds no view and is let be
        val shop = AppRun.content(mall).view!!.findViewById<WebView>(R.id.webView)
        mall.onBackPressed()
        AppRun.destroyFinished(mall)
        // The progress callback runs after the fragment's view is gone; the test passes as long as
        // it throws nothing.
        shadowOf(shop).webChromeClient.onProgressChanged(shop, 100)
    }

    @Test
    fun crashIsLoggedAndRestartsOnceInARow() {
        // Granted so the handler can write its log under the external files folder.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val handler = AppCrashRestartHandler.getInstance()
        // Called directly rather than by throwing, so the test thread survives the crash.
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom-1"))
        val log = File(app.getExternalFilesDir("logs"), "ALog.log")
        // The crash log ALog.log in the external "logs" folder gets the exception's message; it is
        // awaited because the write may not be done when the call returns.
        AppRun.waitFor("the log") { log.exists() && log.readText().contains("boom-1") }
        // the restart starts the app's launcher activity, in a new task
        val restart = shadowOf(alarms.nextScheduledAlarm!!.operation)
        assertEquals(MainActivity::class.java.name, restart.savedIntent.component!!.className)
        assertEquals(android.content.Intent.FLAG_ACTIVITY_NEW_TASK, restart.savedIntent.flags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(android.app.PendingIntent.FLAG_IMMUTABLE, restart.flags)
        // the app's own log lies in the logs folder
        com.bradarix.framework.log.Log2File.init(app)
        com.bradarix.framework.log.Log2File.w("trToMsg", IllegalStateException("w-1"))
        assertTrue(File(app.getExternalFilesDir("logs"), "LogA.log").readText().contains("w-1"))

        // the restarted process crashes again: logged, but no second restart
        handler.init(app)
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom-2"))
        AppRun.waitFor("the log") { log.readText().contains("boom-2") }
        assertNull(alarms.nextScheduledAlarm)
    }
}
