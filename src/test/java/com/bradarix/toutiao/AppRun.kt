package com.bradarix.toutiao

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.webkit.WebView
import com.bradarix.stub.StubServer
import com.bradarix.applibs.utils.loginOut
import com.bradarix.applibs.utils.logined
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Runs the app as a user does, under Robolectric, against the stub server: launcher start,
 * waiting for the answers of the server, the pages a WebView would load, pictures of the screen.
 */
object AppRun {

    /** Starts the activity that the manifest's launcher names. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().also { controllers[it.get()] = it }.get()
    }

    /** Grants the permissions the activity asked for and hands it the answer. */
    fun grantRequestedPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
        idle()
    }

    /** Runs what is due on the main thread, letting the clock go on by ms. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }

    /** Waits, as the server answers on other threads, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
            idle(50)
        }
    }

    /** Plays a page's part: the WebView's client sees the page start and finish. */
    fun pageLoaded(webView: WebView, url: String) {
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        idle()
    }

    fun <T : Fragment> fragment(activity: Activity, cls: Class<T>): T? =
        (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance(cls).firstOrNull()

    /** A tap; taps come apart by more than the 400 ms in which the app drops a second one. */
    fun click(view: View) {
        idle()
        Thread.sleep(450)
        view.performClick()
        idle()
    }

    /** A finger drawn up the view from its bottom to its top, as a user scrolls a list. */
    fun dragUp(view: View) {
        val t = android.os.SystemClock.uptimeMillis()
        val x = view.width / 2f
        fun touch(action: Int, y: Float, dt: Long) = view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + dt, action, x, y, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, view.height - 10f, 0)
        for (i in 1..10) touch(android.view.MotionEvent.ACTION_MOVE, view.height - 10f - i * (view.height - 20f) / 10, i * 20L)
        touch(android.view.MotionEvent.ACTION_UP, 10f, 2000)
        idle(1000)
    }

    /** Draws the activity's window into a PNG under target/ (needs the native graphics mode). */
    fun picture(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target", name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Starts the stub server for a run. Each test is a new process: the application that the
     * network layer keeps is this test's, and the login state starts empty.
     */
    fun server(): StubServer {
        val app = RuntimeEnvironment.getApplication()
        Class.forName("com.bradarix.applibs.utils.RetrofitCreatorKt").getDeclaredField("applicationRetrofit")
            .apply { isAccessible = true }.set(null, app)
        app.loginOut()
        com.bradarix.toutiao.utils.oldCalculateIncome = 0
        return StubServer().startAsProxy()
    }
}

/** The main tabs as a returning user sees them: agreement accepted, no splash. */
fun AppRun.mainTabs(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    app.getSharedPreferences("_main_config_def", 0).edit()
        .putBoolean("_is_agree_app_agreement" + com.bradarix.toutiao.fragments.init.AppAgreementFragment.agreementVersion, true).commit()
    app.getSharedPreferences("_main_config_a", 0).edit().putBoolean("_isFirst", false).commit()
    com.bradarix.applibs.utils.isFirstStart = false
    val activity = launch() as MainActivity
    idle()
    return activity
}

/** A tab of the main screen. */
fun <T : Fragment> AppRun.tab(activity: MainActivity, cls: Class<T>): T =
    activity.main.childFragmentManager.fragments.filterIsInstance(cls).first()

/** Builds the activity that the given one started last, as the system would. */
fun AppRun.followStarted(from: Activity): Activity {
    val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing was started")
    val forResult = shadowOf(from).nextStartedActivityForResult
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    val controller = Robolectric.buildActivity(cls, intent).setup()
    val activity = controller.get()
    controllers[activity] = controller
    if (forResult != null) requestCodes[activity] = forResult.requestCode
    idle()
    return activity
}

private val requestCodes = java.util.WeakHashMap<Activity, Int>()
private val controllers = java.util.WeakHashMap<Activity, org.robolectric.android.controller.ActivityController<*>>()

/** Takes a finishing activity that AppRun built down, as the system would. */
fun AppRun.destroyFinished(activity: Activity) {
    if (!activity.isFinishing) throw AssertionError("the activity is not finishing")
    controllers[activity]!!.pause().stop().destroy()
    idle()
}

/** Hands the finished activity's result back to the one that started it, under its request code. */
fun AppRun.returnResult(to: Activity, from: Activity) {
    shadowOf(to).callOnActivityResult(requestCodes[from]!!, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    idle()
}

/** Logs a new user in through the server, as quickLogin does, and returns the phone number. */
fun AppRun.registeredUser(server: StubServer, phone: String = "13800000001"): String {
    val app = RuntimeEnvironment.getApplication()
    val api = com.bradarix.applibs.utils.retrofit.create(com.bradarix.toutiao.httpapis.UserServices::class.java)
    api.getPhoneCheckCode(phone).blockingFirst()
    val token = api.login(phone, server.smsCode(phone), null).blockingFirst().token
    app.logined(token)
    return phone
}

/** Opens a screen in OnlyOneFragmentActivity as the app opens it, with the given arguments. */
fun AppRun.screen(cls: Class<out com.bradarix.applibs.framework.AppBaseFragment>, args: android.os.Bundle = android.os.Bundle()): Activity {
    val intent = Intent(RuntimeEnvironment.getApplication(), com.bradarix.toutiao.framework.OnlyOneFragmentActivity::class.java)
        .putExtra(com.bradarix.applibs.framework.EXTRA_CLS, cls)
        .putExtra(com.bradarix.applibs.framework.EXTRA_BUNDLE, args)
    val activity = Robolectric.buildActivity(com.bradarix.toutiao.framework.OnlyOneFragmentActivity::class.java, intent).setup().also { controllers[it.get()] = it }.get()
    idle()
    return activity
}

/** The one screen that an OnlyOneFragmentActivity hosts. */
fun AppRun.content(activity: Activity): Fragment =
    (activity as FragmentActivity).supportFragmentManager.fragments.first { it is com.bradarix.applibs.framework.AppBaseFragment }

/** A run of the app against a fresh stub server: each test a new install. */
abstract class AppTest {
    lateinit var server: StubServer
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @org.junit.Before
    fun startServer() {
        server = AppRun.server()
    }

    @org.junit.After
    fun stopServer() {
        server.stop()
    }

    fun toast() = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.toString()
}
