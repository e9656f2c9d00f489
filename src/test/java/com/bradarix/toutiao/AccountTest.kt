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
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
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
class AccountTest {

    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppRun.server()
    }

    @After
    fun tearDown() = server.stop()

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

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

        phone.setText("13900000002")
        AppRun.idle(500)
        AppRun.click(getCode)
        AppRun.waitFor("the code") { toast() == app.getString(R.string.user_login_phone_get_ok_toast) }
        assertFalse(getCode.isEnabled)
        AppRun.idle(1000)
        assertTrue(getCode.text.toString(), getCode.text.endsWith("秒后重发"))

        // a wrong code: the server's message
        code.setText("000000".takeIf { it != server.smsCode("13900000002") } ?: "111111")
        AppRun.click(v.findViewById<Button>(R.id.btnLogin))
        AppRun.waitFor("the refusal") { toast()?.contains("验证码错误") == true }
        assertFalse(app.isLogined())

        code.setText(server.smsCode("13900000002"))
        AppRun.idle(500)
        AppRun.click(v.findViewById<Button>(R.id.btnLogin))
        AppRun.waitFor("the login") { app.isLogined() }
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
        shadowOf(app).grantPermissions("android.permission.READ_SMS")
        Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        val main = AppRun.mainTabs()
        val login = openLoginFromMine(main)
        val v = AppRun.fragment(login, LoginFragment::class.java)!!.view!!
        app.contentResolver.notifyChange(Uri.parse("content://sms/inbox/7"), null)
        AppRun.idle()
        assertEquals("482913", v.findViewById<EditText>(R.id.etPhoneCheckCode).text.toString())
    }

    @Test
    fun wechatLoginNeedsTheApp() {
        val login = openLoginFromMine(AppRun.mainTabs())
        AppRun.click(AppRun.fragment(login, LoginFragment::class.java)!!.view!!.findViewById<ImageView>(R.id.ivLoginForVX))
        assertEquals(app.getString(R.string.other_login_no_ins_vx), toast())
    }

    @Test
    fun alipayLogin() {
        // the Alipay app's part runs when the test lets it, as a user confirms it later
        val alipay = TestScheduler()
        RxJavaPlugins.setNewThreadSchedulerHandler { alipay }
        val login = openLoginFromMine(AppRun.mainTabs())
        val v = AppRun.fragment(login, LoginFragment::class.java)!!.view!!
        assertEquals(View.GONE, v.findViewById<ImageView>(R.id.ivLoginForQQ).visibility)
        AppRun.click(v.findViewById<ImageView>(R.id.ivLoginForZFB))
        AppRun.waitFor("the auth text") { server.paths.contains("/third_part/alipay/getLoginParams") }
        AppRun.idle(100)
        alipay.triggerActions()
        AppRun.waitFor("the login") { app.isLogined() }
        RxJavaPlugins.reset()
        assertTrue(server.paths.contains("/third_part/alipay/login"))
        assertTrue(login.isFinishing)
        assertTrue(app.getLoginToken().isNotEmpty())
    }
}
