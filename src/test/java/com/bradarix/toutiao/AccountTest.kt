/*
 * Drives the login screen as a user would, against the stub server. Each test reaches it through
 * the not-logged-in header of the mine tab. The tests cover phone-code login, with dropped
 * requests, duplicate taps and the resend countdown. They also cover filling the code from an SMS
 * content provider, the third-party logins seen by their server paths, the form's modes and
 * empty-field refusals, the recommend code, and logout when the server refuses a token. AppTest
 * gives each test a new stub server and an empty login state. Answers come on other threads, so
 * results are awaited with AppRun.waitFor, not read right away.
 */
package com.bradarix.toutiao

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.utils.getLoginToken
import com.bradarix.applibs.utils.getSharedPreferencesMainDef_String
import com.bradarix.applibs.utils.isLogined
import com.bradarix.stub.StubServer
import com.bradarix.toutiao.fragments.maintab.MineFragment
import com.bradarix.toutiao.fragments.maintab.user.LoginFragment
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import cn.belmemex.toutiao.wxapi.WXEntryActivity
import com.bradarix.applibs.utils.loginOut
import com.bradarix.applibs.utils.logined
import com.bradarix.toutiao.utils.loginForQQ
import com.bradarix.toutiao.utils.regOnResp
import com.bradarix.toutiao.utils.vx_api
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The account jobs, from the main tabs, against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {

    /**
     * Expects to start logged out, which AppRun.server ensures. It returns the login activity that
     * the tap started, built as the system would build it.
     */
    private fun openLoginFromMine(main: MainActivity): Activity {
        val mine = AppRun.tab(main, MineFragment::class.java)
        assertEquals(View.VISIBLE, mine.view!!.findViewById<View>(R.id.l_mine_top_layout_no_login).visibility)
        AppRun.click(mine.view!!.findViewById(R.id.l_mine_top_layout_no_login))
        return AppRun.followStarted(main)
    }

    @Test
    fun loginByPhoneCode() {
        val main = AppRun.mainTabs()
        val login = openLoginFromMine(main)
        val v = AppRun.fragment(login, LoginFragment::class.java)!!.view!!
        val phone = v.findViewById<EditText>(R.id.etPhoneNo)
        val getCode = v.findViewById<TextView>(R.id.btnGetPhoneCheckCode)
        val code = v.findViewById<EditText>(R.id.etPhoneCheckCode)

        // an empty phone: the hint's toast
        phone.setText("")
        AppRun.click(getCode)
        assertEquals(app.getString(R.string.user_login_phone_h), toast())

        // back while the code is being asked for: the request is dropped, the button comes back
        phone.setText("13900000002")
        synchronized(server) {
            AppRun.click(getCode)
            // The button is disabled while its request is pending.
            assertFalse(getCode.isEnabled)
            ((login as FragmentActivity).supportFragmentManager.findFragmentByTag("_progressDialog") as DialogFragment).dialog.onBackPressed()
            AppRun.idle()
            // Backing out of the progress dialog gives the button back at once.
            assertTrue(getCode.isEnabled)
        }
        // A second later, an answer to the dropped request must not have disabled the button
        // again.
        Thread.sleep(1000)
        AppRun.idle()
        assertTrue(getCode.isEnabled)
        // get code and log in tapped at once: one progress for both requests
        code.setText("000000".takeIf { it != server.smsCode("13900000002") } ?: "111111")
        AppRun.idle(500)
        ShadowToast.reset()
        // Waits past the 400 ms in which the app drops a second tap. The two clicks below then
        // fire with no pause, unlike AppRun.click.
        Thread.sleep(450)
        getCode.performClick()
        v.findViewById<Button>(R.id.btnLogin).performClick()
        // Both requests answer, one toast each, and the countdown starts. The wrong code keeps the
        // user logged out.
        AppRun.waitFor("both answers") { ShadowToast.shownToastCount() == 2 && getCode.text.endsWith("秒后重发") }
        assertFalse(app.isLogined())
        // 61 s of looper time is longer than the countdown, so the code button works again.
        AppRun.idle(61_000)

        AppRun.click(getCode)
        AppRun.waitFor("the code") { toast() == app.getString(R.string.user_login_phone_get_ok_toast) }
        assertFalse(getCode.isEnabled)
        AppRun.idle(1000)
        // One second into the countdown the button shows the resend-countdown text.
        assertTrue(getCode.text.toString(), getCode.text.endsWith("秒后重发"))

        // a wrong code: the server's message
        code.setText("000000".takeIf { it != server.smsCode("13900000002") } ?: "111111")
        AppRun.click(v.findViewById<Button>(R.id.btnLogin))
        // The refusal toast is the server's own message.
        AppRun.waitFor("the refusal") { toast()?.contains("验证码错误") == true }
        assertFalse(app.isLogined())

        code.setText(server.smsCode("13900000002"))
        // Runs posted work after the code is typed and before the tap.
        AppRun.idle(500)
        AppRun.click(v.findViewById<Button>(R.id.btnLogin))
        AppRun.waitFor("the login") { app.isLogined() }
        // A successful login sets RESULT_OK, finishes the screen and keeps the phone in the main
        // preferences under login_phone.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)
        assertEquals("13900000002", app.getSharedPreferencesMainDef_String("login_phone", ""))

        // back on the mine tab: the user from the server
        AppRun.returnResult(main, login)
        val mine = AppRun.tab(main, MineFragment::class.java)
        AppRun.waitFor("the user") {
            mine.view!!.findViewById<View>(R.id.l_mine_top_layout_has_data).visibility == View.VISIBLE &&
                mine.view!!.findViewById<TextView>(R.id.l_mine_top_tv_name).text.isNotEmpty()
        }
        assertEquals(server.user("13900000002").name, mine.view!!.findViewById<TextView>(R.id.l_mine_top_tv_name).text.toString())

        // the countdown ends and the button comes back
        AppRun.idle(61_000)
        assertTrue(getCode.isEnabled)
        assertEquals(app.getString(R.string.user_login_phone_get), getCode.text.toString())
    }

    class SmsInbox : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("address", "body")).apply { addRow(arrayOf("10690000", "您的验证码是 482913，五分钟内有效")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun smsCodeFillsTheField() {
        // The permission is granted before the screen opens.
        shadowOf(app).grantPermissions("android.permission.READ_SMS")
        Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        val main = AppRun.mainTabs()
        val login = openLoginFromMine(main)
        val v = AppRun.fragment(login, LoginFragment::class.java)!!.view!!
        // A change on an inbox URI stands for a new message, making the screen query the provider.
        app.contentResolver.notifyChange(Uri.parse("content://sms/inbox/7"), null)
        AppRun.idle()
        assertEquals("482913", v.findViewById<EditText>(R.id.etPhoneCheckCode).text.toString())
    }

    @Test
    fun wechatLoginNeedsTheApp() {
        val login = openLoginFromMine(AppRun.mainTabs())
        AppRun.click(AppRun.fragment(login, LoginFragment::class.java)!!.view!!.findViewById<ImageView>(R.id.ivLoginForVX))
        // Under Robolectric that client app is not installed, so the tap ends in the not-installed
        // toast.
        assertEquals(app.getString(R.string.other_login_no_ins_vx), toast())
    }

    @Test
    fun alipayLogin() {
        val login = openLoginFromMine(AppRun.mainTabs())
        val v = AppRun.fragment(login, LoginFragment::class.java)!!.view!!
        // The QQ button is hidden on this screen.
        assertEquals(View.GONE, v.findViewById<ImageView>(R.id.ivLoginForQQ).visibility)
        AppRun.click(v.findViewById<ImageView>(R.id.ivLoginForZFB))
        // The screen first fetches its auth parameters from the server, then logs in with them on
        // the login path, which stores a token.
        AppRun.waitFor("the auth text") { server.paths.contains("/third_part/alipay/getLoginParams") }
        AppRun.waitFor("the login") { app.isLogined() }
        assertTrue(server.paths.contains("/third_part/alipay/login"))
        assertTrue(login.isFinishing)
        assertTrue(app.getLoginToken().isNotEmpty())
    }

    @Test
    fun wechatResponsesReachTheirListenersAndCodesBecomeTokens() {
        val login = openLoginFromMine(AppRun.mainTabs())
        val fragment = AppRun.fragment(login, LoginFragment::class.java)!!
        val seen = mutableListOf<String>()
        // Records each response's code, and whether it was delivered on the main thread.
        vx_api!!.regOnResp { seen.add((it as SendAuth.Resp).code + "@" + (Looper.myLooper() == Looper.getMainLooper())) }
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { code = "wx-code-5"; errCode = BaseResp.ErrCode.ERR_OK })
        AppRun.idle()
        // The response reached the listener once, on the main thread, and the entry activity
        // finished itself.
        assertEquals(listOf("wx-code-5@true"), seen)
        assertTrue(entry.isFinishing)

        // The code is then traded for a token on the wechat login path.
        with(fragment) { fragment.loginForVXTo("wx-code-5") }
        AppRun.waitFor("the login") { app.isLogined() }
        assertTrue(server.paths.contains("/third_part/wechat/login"))
        assertTrue(login.isFinishing)
    }

    @Test
    fun qqLoginGivesTheOpenidToTheServer() {
        val login = openLoginFromMine(AppRun.mainTabs())
        // Called directly, so the test checks only that the openid reaches the server and a login
        // follows.
        AppRun.fragment(login, LoginFragment::class.java)!!.loginForQQ()
        AppRun.waitFor("the login") { app.isLogined() }
        assertTrue(server.paths.contains("/third_part/qq/login"))
    }

    @Test
    fun formModesAndEmptyFields() {
        val login = openLoginFromMine(AppRun.mainTabs())
        val v = AppRun.fragment(login, LoginFragment::class.java)!!.view!!
        val code = v.findViewById<EditText>(R.id.etPhoneCheckCode)
        // the password mode is hidden on this screen; when on, no code is asked for
        assertEquals(View.GONE, v.findViewById<View>(R.id.cdHavePwd).visibility)
        // The box can be checked in code although it is hidden. Checking it hides the code button
        // and switches the field's hint.
        v.findViewById<android.widget.CheckBox>(R.id.cdHavePwd).isChecked = true
        assertEquals(View.GONE, v.findViewById<View>(R.id.btnGetPhoneCheckCode).visibility)
        assertEquals(app.getString(R.string.user_login_v_pwd_h), code.hint.toString())
        v.findViewById<EditText>(R.id.etPhoneNo).setText("13900000003")
        AppRun.click(v.findViewById<Button>(R.id.btnLogin))
        // With a phone but no password, the password hint is the toast.
        assertEquals(app.getString(R.string.user_login_v_pwd_h), toast())
        v.findViewById<android.widget.CheckBox>(R.id.cdHavePwd).isChecked = false
        assertEquals(app.getString(R.string.user_login_v_code_h), code.hint.toString())
        AppRun.click(v.findViewById<Button>(R.id.btnLogin))
        assertEquals(app.getString(R.string.user_login_v_code_h), toast())
        // With both fields empty the phone hint wins, so the phone is checked before the code.
        v.findViewById<EditText>(R.id.etPhoneNo).setText("")
        AppRun.click(v.findViewById<Button>(R.id.btnLogin))
        assertEquals(app.getString(R.string.user_login_phone_h), toast())
        // the recommend code field shows with its box
        assertEquals(View.GONE, v.findViewById<View>(R.id.etRCode).visibility)
        v.findViewById<android.widget.CheckBox>(R.id.cdHaveRCode).isChecked = true
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.etRCode).visibility)
        // None of these refusals sent a login request, since the form is checked on the device.
        assertTrue(server.paths.none { it.contains("Login") || it.endsWith("/login") })
    }

    @Test
    fun recommendCodeLinksTheMaster() {
        // Registers the master through the API, then logs out so the login screen opens.
        val master = server.user(AppRun.registeredUser(server, "13600000011"))
        app.loginOut()
        val login = openLoginFromMine(AppRun.mainTabs())
        val v = AppRun.fragment(login, LoginFragment::class.java)!!.view!!
        v.findViewById<EditText>(R.id.etPhoneNo).setText("13600000012")
        AppRun.click(v.findViewById<TextView>(R.id.btnGetPhoneCheckCode))
        AppRun.waitFor("the code") { server.smsCode("13600000012") != null }
        v.findViewById<EditText>(R.id.etPhoneCheckCode).setText(server.smsCode("13600000012"))
        v.findViewById<android.widget.CheckBox>(R.id.cdHaveRCode).isChecked = true
        v.findViewById<EditText>(R.id.etRCode).setText(master.code)
        AppRun.click(v.findViewById<Button>(R.id.btnLogin))
        AppRun.waitFor("the login") { app.isLogined() }
        // Identity, not equality: the new user's master is the very record registered above.
        assertTrue(server.user("13600000012").master === master)
    }

    @Test
    fun loginTimeOutLogsOutAndOpensLogin() {
        // A token the stub server never issued. The first request from the settings screen is
        // refused.
        app.logined("a-token-the-server-never-gave")
        val settings = AppRun.screen(com.bradarix.toutiao.fragments.maintab.user.SettingFragment::class.java)
        AppRun.waitFor("the logout") { !app.isLogined() }
        // After the logout, the settings screen starts the host with LoginFragment as its class
        // extra.
        assertEquals(LoginFragment::class.java, shadowOf(settings).nextStartedActivity.getSerializableExtra("_EXTRA_CLS"))
    }
}
