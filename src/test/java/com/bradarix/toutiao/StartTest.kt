/*
 * Launches MainActivity under Robolectric with native graphics, so screens can be saved as
 * pictures, and follows each start path. The paths are a first run through permissions, agreement
 * and the first-start screen; a later run through the splash; and the update dialog the splash
 * raises when the server offers a newer version. Each test gets its own server from
 * AppRun.server() and resets the global isFirstStart to true. tearDown stops the server, which
 * also clears the JVM proxy properties. agreement() brings a fresh launch to a loaded agreement
 * page, while agreedBefore() writes what an earlier agreement leaves behind, so the next launch
 * goes straight to the splash.
 */
package com.bradarix.toutiao

import android.app.Dialog
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.Button
import cn.belmemex.toutiao.R
import com.bradarix.applibs.utils.isFirstStart
import com.bradarix.applibs.utils.isLogined
import com.bradarix.applibs.utils.logined
import com.bradarix.stub.StubServer
import com.bradarix.toutiao.fragments.MainFragment
import com.bradarix.toutiao.fragments.init.AppAgreementFragment
import com.bradarix.toutiao.fragments.init.AppFirstStartFragment
import com.bradarix.toutiao.fragments.init.SplashFragment
import com.bradarix.toutiao.fragments.maintab.MineFragment
import com.bradarix.toutiao.utils.CustomWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, from the launcher, against the stub server. firstStartToMainTabs also writes
 * target/start.png, a picture of the first screen: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = AppRun.server()
        isFirstStart = true
    }

    @After
    fun tearDown() = server.stop()

    private fun agreement(activity: MainActivity): AppAgreementFragment {
        // Requested permissions are granted first. The agreement's WebView is then driven to a
        // finished load of the fragment's own url, so the buttons act on a loaded page.
        AppRun.grantRequestedPermissions(activity)
        val agreement = AppRun.fragment(activity, AppAgreementFragment::class.java)!!
        val webView = agreement.view!!.findViewById<CustomWebView>(R.id.webView)
        AppRun.pageLoaded(webView, agreement.url)
        return agreement
    }

    private fun agreedBefore() {
        val app = RuntimeEnvironment.getApplication()
        org.robolectric.Shadows.shadowOf(app).grantPermissions(
            android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The accepted flag's key includes the agreement version, so a flag stored for one version
        // does not count for another.
        app.getSharedPreferences("_main_config_def", 0).edit()
            .putBoolean("_is_agree_app_agreement" + AppAgreementFragment.agreementVersion, true).commit()
        app.getSharedPreferences("_main_config_a", 0).edit().putBoolean("_isFirst", false).commit()
    }

    @Test
    fun firstStartToMainTabs() {
        val activity = AppRun.launch() as MainActivity
        val agreement = agreement(activity)
        AppRun.picture(activity, "start.png")
        AppRun.click(agreement.view!!.findViewById<Button>(R.id.btnAgree))

        // After Agree, the first-start screen shows while main is already added but hidden.
        val first = AppRun.fragment(activity, AppFirstStartFragment::class.java)!!
        assertTrue(first.isVisible)
        assertFalse(AppRun.fragment(activity, MainFragment::class.java)!!.isVisible)
        AppRun.click(first.view!!)
        assertTrue(activity.main.isVisible)
        assertNull(AppRun.fragment(activity, AppFirstStartFragment::class.java))
        // A second of idle time lets main's delayed work run before main.png is drawn.
        AppRun.idle(1000)
        AppRun.picture(activity, "main.png")
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("_main_config_def", 0)
            .getBoolean("_is_agree_app_agreement" + AppAgreementFragment.agreementVersion, false))
    }

    @Test
    fun agreementDeclinedClosesTheApp() {
        // back at the permission prompt closes the app
        val asking = AppRun.launch() as MainActivity
        // At the permission prompt, back closes the app outright.
        asking.onBackPressed()
        assertTrue(asking.isFinishing)

        val activity = AppRun.launch() as MainActivity
        val shown = agreement(activity)
        val page = shown.view!!.findViewById<CustomWebView>(R.id.webView)
        AppRun.click(shown.view!!.findViewById<Button>(R.id.btnNotAgree))
        assertTrue(activity.isFinishing)
        // the agreement page ends after the app is gone: it finds no view and is let be
        AppRun.destroyFinished(activity)
        org.robolectric.Shadows.shadowOf(page).webViewClient.onPageFinished(page, shown.url)
    }

    @Test
    fun laterStartGoesThroughTheSplash() {
        agreedBefore()
        val activity = AppRun.launch() as MainActivity
        assertNull(AppRun.fragment(activity, AppAgreementFragment::class.java))
        assertTrue(AppRun.fragment(activity, SplashFragment::class.java)!!.isVisible)
        AppRun.waitFor("the main tabs") { activity.main.isVisible }
        // The raw request path keeps its /api prefix, which the server strips only when choosing
        // its answer.
        assertTrue(server.paths.contains("/api/appVersion"))
    }

    private fun splashUpdateDialog(force: Boolean): Pair<MainActivity, Dialog> {
        // The server compares versions part by part, padding missing parts and an empty
        // app_version with 0. 9.0 is therefore newer than any app version below 9, e.g. 9 against
        // 1 for "1.2".
        server.publishVersion("9.0", "更快更稳", "http://service.example/app.apk", force)
        agreedBefore()
        val activity = AppRun.launch() as MainActivity
        // The dialog appears only once the version request has answered, so the test waits for it;
        // getLatestDialog gives the dialog shown last.
        AppRun.waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return Pair(activity, ShadowDialog.getLatestDialog())
    }

    @Test
    fun optionalUpdateCanBePutOff() {
        val (activity, dialog) = splashUpdateDialog(false)
        val later = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
        AppRun.click(later)
        AppRun.waitFor("the main tabs") { activity.main.isVisible }
    }

    @Test
    fun forcedUpdateHasNoCancel() {
        val (activity, dialog) = splashUpdateDialog(true)
        val later = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(later == null || later.visibility != android.view.View.VISIBLE)
        // Three idle seconds with no choice made still leave main hidden: a forced update holds
        // the start.
        AppRun.idle(3000)
        assertFalse(activity.main.isVisible)

        // updating asks for the download and closes the app; a download that fails installs nothing
        AppRun.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(activity.isFinishing)
        val app = RuntimeEnvironment.getApplication()
        val downloads = org.robolectric.Shadows.shadowOf(app.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager)
        // Looks for the enqueued download among request ids 0 to 9. first throws if none is there,
        // so a missing download fails the test here.
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        app.sendBroadcast(android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id))
        AppRun.idle()
        assertNull(org.robolectric.Shadows.shadowOf(app).nextStartedActivity)
    }

    @Test
    fun serverAnswersReachTheUser() {
        agreedBefore()
        isFirstStart = false
        val app = RuntimeEnvironment.getApplication()
        // a token the server does not know: the mine tab's load logs the user out
        app.logined("stale")
        val activity = AppRun.launch() as MainActivity
        // The mine fragment is looked up in the activity hosting main, and failing that among
        // main's child fragments; first throws if neither holds one.
        val mine = AppRun.fragment(activity.main.activity!!, MineFragment::class.java)
            ?: activity.main.childFragmentManager.fragments.filterIsInstance<MineFragment>().first()
        // The server refuses an unknown token with status 30003, and the mine tab's load turns
        // that answer into a logout.
        AppRun.waitFor("the logout") { !app.isLogined() }

        // no new version: the toast says so
        AppRun.click(mine.view!!.findViewById(R.id.f_mine_layout_fun_update))
        // With no version published, the server answers has_new false, so the update check ends in
        // the no-new-version toast.
        AppRun.waitFor("the toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.version_no_new) }
        assertNotNull(mine)
    }
}
