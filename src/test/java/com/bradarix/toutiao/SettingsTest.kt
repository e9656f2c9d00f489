/*
 * Drives the mine tab and the settings screens through their views under Robolectric, then checks
 * both what StubServer recorded and what the screens show afterwards. The helpers chain together.
 * settings() opens the settings activity from a logged-in mine tab and waits for the profile to
 * load. page() opens one row's screen, runs the test's actions on it, waits for it to finish and
 * hands its result back to the settings. getCode() presses a code button and reads the SMS code
 * the server stored for that number. Some screens are opened directly with a UserInfo fetched from
 * the server and passed as a Serializable under the "user" key.
 */
package com.bradarix.toutiao

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.utils.isLogined
import com.bradarix.applibs.utils.logined
import com.bradarix.applibs.utils.retrofit
import com.bradarix.stub.StubServer
import com.bradarix.toutiao.entity.user.UserInfo
import com.bradarix.toutiao.fragments.maintab.MineFragment
import com.bradarix.toutiao.fragments.maintab.user.LoginFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingAccountPwdForgetFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingAccountPwdFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingUserHeaderImgFragment
import com.bradarix.toutiao.fragments.maintab.user.setting.SettingUserNameFragment
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.bindToQQ
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The mine tab and the settings, as a user goes through them, against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    /**
     * Buttons and EditTexts are fetched through this too, since both extend TextView. Callers cast
     * to EditText only where they need the editable field. An id missing from the content
     * fragment's view gives null here and fails at first use.
     */
    private fun text(activity: Activity, id: Int) = AppRun.content(activity).view!!.findViewById<TextView>(id)

    /** The settings screen, opened from the mine tab of a logged-in user. */
    private fun settings(): Pair<MainActivity, Activity> {
        val main = AppRun.mainTabs()
        val mine = AppRun.tab(main, MineFragment::class.java)
        // Clicking settings only after the logged-in top layout is visible means the click lands
        // on the layout a logged-in user sees, not on the loading or logged-out one.
        AppRun.waitFor("the user") { mine.view!!.findViewById<View>(R.id.l_mine_top_layout_has_data).visibility == View.VISIBLE }
        AppRun.click(mine.view!!.findViewById(R.id.l_mine_top_layout_setting))
        // The settings activity is the one the mine tab's click started from main. Its name field
        // fills in only after a request answers, so the helper waits for it before any test reads
        // the profile rows.
        val settings = AppRun.followStarted(main)
        AppRun.waitFor("the profile") { text(settings, R.id.tvName).text.isNotEmpty() }
        return Pair(main, settings)
    }

    /** Opens a settings row's page, lets the user act on it, and hands its result back. */
    private fun page(settings: Activity, row: Int, act: (Activity) -> Unit) {
        AppRun.click(AppRun.content(settings).view!!.findViewById(row))
        val page = AppRun.followStarted(settings)
        act(page)
        // The page must close by itself, normally from its own submit button. An act that never
        // makes it finish leaves this wait unmet, and returnResult then has no result to deliver.
        AppRun.waitFor("the page to close") { page.isFinishing }
        AppRun.returnResult(settings, page)
    }

    private fun getCode(screen: Activity, button: Int, phone: String): String {
        AppRun.click(text(screen, button))
        // The server keeps only the last code per number and drops it once a check succeeds. If an
        // unused code is still stored for this phone, the wait passes at once and returns that
        // older code instead of the new one.
        AppRun.waitFor("the code") { server.smsCode(phone) != null }
        return server.smsCode(phone)
    }

    @Test
    fun mineTabGatesItsEntriesAndShowsTheUser() {
        val main = AppRun.mainTabs()
        val mine = AppRun.tab(main, MineFragment::class.java)
        // While logged out, each of these four entries opens the activity hosting LoginFragment
        // instead of its own page. The hosted fragment class travels in the "_EXTRA_CLS" extra.
        for (entry in listOf(R.id.f_mine_layout_gift, R.id.f_mine_layout_order, R.id.f_mine_layout_invite, R.id.f_mine_layout_inconme)) {
            AppRun.click(mine.view!!.findViewById(entry))
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(LoginFragment::class.java, opened.getSerializableExtra("_EXTRA_CLS"))
        }

        val phone = AppRun.registeredUser(server)
        // This credit is the user's only income and there is no expense. In the server's myData,
        // today sums incomes since local midnight, total sums all incomes, and remaining is
        // incomes minus expenses, so all three come to 30, as checked below.
        retrofit.create(com.bradarix.toutiao.httpapis.NewsService::class.java).addMoneys(30).blockingFirst()
        // Calling onResume by hand makes the tab reload; the loading layout must already show
        // before the answer arrives.
        mine.onResume()
        assertEquals(View.VISIBLE, mine.view!!.findViewById<View>(R.id.l_mine_top_layout_loading).visibility)
        AppRun.waitFor("the user") { mine.view!!.findViewById<View>(R.id.l_mine_top_layout_has_data).visibility == View.VISIBLE }
        // A new server user is named "用户" plus its six-digit code, e.g. 用户107919 for id 1 (100000
        // + 1 × 7919).
        assertEquals(server.user(phone).name, mine.view!!.findViewById<TextView>(R.id.l_mine_top_tv_name).text.toString())
        for (id in listOf(R.id.tvIncomeToday, R.id.tvIncomeTotal, R.id.tvIncomeSurplus)) {
            assertEquals("30", mine.view!!.findViewById<TextView>(id).text.toString())
        }
    }

    @Test
    fun profilePagesSaveToTheServer() {
        val phone = AppRun.registeredUser(server)
        val (_, settings) = settings()
        assertEquals(phone, text(settings, R.id.tvPhone).text.toString())
        // A user registered by phone sees the phone and no bind-phone row;
        // bindPhoneAndAlipayThenLogout checks the opposite for a user who came by Alipay.
        assertEquals(View.GONE, AppRun.content(settings).view!!.findViewById<View>(R.id.layoutSetBindPhone).visibility)

        // The server's setUserInfo rewrites name, icon, sex and birth together and blanks any that
        // the request leaves out. The sex and birthday pages therefore each send the whole
        // profile, or the other fields would be lost.
        page(settings, R.id.layoutSetSex) {
            AppRun.click(AppRun.content(it).view!!.findViewById(R.id.layoutSetSex2))
            AppRun.click(text(it, R.id.btnSetSubmit))
        }
        assertEquals(2, server.user(phone).sex)
        assertEquals(app.getString(R.string.setting_six_2), text(settings, R.id.tvSex).text.toString())

        page(settings, R.id.layoutSetBirthday) {
            // DatePicker months count from zero, so month 4 is May, and the birth comes back as
            // 1990-5-6 with no zero padding.
            AppRun.content(it).view!!.findViewById<DatePicker>(R.id.dpBirthday).updateDate(1990, 4, 6)
            AppRun.click(text(it, R.id.btnSetSubmit))
        }
        assertEquals("1990-5-6", server.user(phone).birth)
        assertEquals("1990-5-6", text(settings, R.id.tvBirthday).text.toString())

        // the nickname page, opened as the settings open it
        val user = retrofit.create(UserServices::class.java).getUserInfo().blockingFirst()
        // The page sends the changed name to the server and returns the updated UserInfo in its
        // result intent under the same "user" key.
        val name = AppRun.screen(SettingUserNameFragment::class.java, Bundle().apply { putSerializable("user", user) })
        (text(name, R.id.etSetName) as EditText).setText("新名字")
        AppRun.click(text(name, R.id.btnSetSubmit))
        AppRun.waitFor("the name") { name.isFinishing }
        assertEquals("新名字", server.user(phone).name)
        assertEquals("新名字", (shadowOf(name).resultIntent.getSerializableExtra("user") as UserInfo).name)
    }

    /**
     * Answers every query, whatever the Uri, with one row whose DATA column holds the temporary
     * picture's path. Any Uri under its authority, /1 or /2 alike, therefore leads to the same
     * file. The other operations change nothing.
     */
    class Media : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(picture.path)) }
        override fun getType(uri: Uri): String? = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        companion object {
            /**
             * The file is created once, when the companion is first used, with five known bytes
             * that headerImageIsUploaded compares against what the server serves back.
             */
            val picture: File = File.createTempFile("head", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        }
    }

    @Test
    fun headerImageIsUploaded() {
        val phone = AppRun.registeredUser(server)
        Robolectric.setupContentProvider(Media::class.java, "media.pick")
        val user = retrofit.create(UserServices::class.java).getUserInfo().blockingFirst()
        val screen = AppRun.screen(SettingUserHeaderImgFragment::class.java, Bundle().apply { putSerializable("user", user) })
        // the picker, then the crop, answer as the system's pages would
        AppRun.click(AppRun.content(screen).view!!.findViewById(R.id.layoutSelectPhoto))
        val pick = shadowOf(screen).nextStartedActivityForResult
        // The pick is answered with a content Uri under media.pick; the page reacts by starting
        // the system crop, checked next.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media.pick/1")))
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        // a photo taken: the camera writes where it was told and answers without a Uri
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // The camera permission is granted beforehand, so the take-photo click starts the camera
        // rather than asking for permission.
        AppRun.click(AppRun.content(screen).view!!.findViewById(R.id.layoutTakePhoto))
        val take = shadowOf(screen).nextStartedActivityForResult
        // EXTRA_OUTPUT is where the camera is told to write. The empty result below carries no
        // data, so the crop that follows has to be started on this Uri, as the next assertion
        // checks.
        val photo = take.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(screen).receiveResult(take.intent, Activity.RESULT_OK, Intent())
        assertEquals(photo, shadowOf(screen).nextStartedActivityForResult.intent.data)
        // The crop's answer is delivered through the first crop intent. Media resolves /2 to the
        // same file as /1.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media.pick/2")))
        AppRun.click(text(screen, R.id.btnSetSubmit))
        AppRun.waitFor("the upload") { screen.isFinishing }
        val url = (shadowOf(screen).resultIntent.getSerializableExtra("user") as UserInfo).headerImg
        // The server's setUserImage keeps the upload and sets the user's icon to its /files/ url,
        // so the page's returned UserInfo must carry exactly that url.
        assertEquals(server.user(phone).icon, url)
        // The server reads the multipart body as ISO-8859-1, where each byte maps to one char and
        // back, and serves the stored bytes unchanged. The five bytes read here must therefore
        // match the picture's.
        val served = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().body()!!.bytes()
        assertTrue(Media.picture.readBytes().contentEquals(served))
    }

    @Test
    fun phoneChangeTakesBothCodes() {
        val phone = AppRun.registeredUser(server)
        val (_, settings) = settings()
        // The server's setPhoneNumber checks one code against the current phone and the other
        // against the new number. It also refuses a number someone already holds, so the page
        // needs both codes.
        page(settings, R.id.layoutSetPhone) {
            (text(it, R.id.etCheckCode) as EditText).setText(getCode(it, R.id.btnGetPhoneCheckCodeF, phone))
            AppRun.click(text(it, R.id.btnSetSubmitF))
            assertEquals(View.VISIBLE, AppRun.content(it).view!!.findViewById<View>(R.id.layoutSetPhoneSec).visibility)
            (text(it, R.id.etPhoneNoNew) as EditText).setText("13700000009")
            (text(it, R.id.etCheckCodeNew) as EditText).setText(getCode(it, R.id.btnGetPhoneCheckCodeNew, "13700000009"))
            AppRun.click(text(it, R.id.btnSetSubmitNew))
        }
        // user() finds users by phone and gives null when none matches, so this line fails with a
        // null pointer unless some user now holds the new number.
        assertEquals("13700000009", server.user("13700000009").phone)
        assertEquals("13700000009", text(settings, R.id.tvPhone).text.toString())
    }

    @Test
    fun passwordChangeAndForgotten() {
        val phone = AppRun.registeredUser(server)
        val user = retrofit.create(UserServices::class.java).getUserInfo().blockingFirst()
        // Given no code, the server's setPassword compares the old password only if the user
        // already has one set. Any old text, "none" here, therefore passes for a user without a
        // password.
        val change = AppRun.screen(SettingAccountPwdFragment::class.java, Bundle().apply { putSerializable("user", user) })
        (text(change, R.id.etOldPwd) as EditText).setText("none")
        (text(change, R.id.etNewPwd) as EditText).setText("pass-1")
        AppRun.click(text(change, R.id.btnSetSubmit))
        AppRun.waitFor("the change") { change.isFinishing }
        // The server's login compares the stored password with the MD5 hex of the one given, so a
        // token here means the change took.
        assertTrue(retrofit.create(UserServices::class.java).login(phone, "pass-1").blockingFirst().token.isNotEmpty())

        // When a code is sent, setPassword skips the old-password check and checks the code
        // against the logged-in user's own phone. That is why the code is asked for that same
        // phone.
        val forgot = AppRun.screen(SettingAccountPwdForgetFragment::class.java, Bundle().apply { putSerializable("user", user) })
        (text(forgot, R.id.etPhoneNo) as EditText).setText(phone)
        (text(forgot, R.id.etPhoneCheckCode) as EditText).setText(getCode(forgot, R.id.btnGetPhoneCheckCode, phone))
        (text(forgot, R.id.etNewPwd) as EditText).setText("pass-2")
        AppRun.click(text(forgot, R.id.btnSetSubmit))
        AppRun.waitFor("the reset") { forgot.isFinishing }
        assertTrue(retrofit.create(UserServices::class.java).login(phone, "pass-2").blockingFirst().token.isNotEmpty())
    }

    @Test
    fun recommendCodeOnceAndOnlyAKnownOne() {
        // The first user's code is the one to enter. The settings act for the user registered
        // second, as the final check on 13600000002 shows.
        val master = server.user(AppRun.registeredUser(server, "13600000001"))
        AppRun.registeredUser(server, "13600000002")
        val (_, settings) = settings()
        page(settings, R.id.layoutSetRCode) {
            (text(it, R.id.etSetRCode) as EditText).setText("999999")
            // No user has the code 999999: codes are 100000 + id × 7919 mod 900000, e.g. 107919
            // for id 1 and 115838 for id 2. The server also refuses a user's own code.
            AppRun.click(text(it, R.id.btnSetSubmit))
            // The refusal toast carries the server's err_msg, and the page stays open for the
            // second try below.
            AppRun.waitFor("the refusal") { toast()?.contains("邀请码不存在") == true }
            (text(it, R.id.etSetRCode) as EditText).setText(master.code)
            AppRun.click(text(it, R.id.btnSetSubmit))
        }
        // The server keeps users as live objects in memory, so master must be the very same
        // object, not an equal copy.
        assertTrue(server.user("13600000002").master === master)
        // After one accepted code the server refuses another, and the settings hide the row.
        assertEquals(View.GONE, AppRun.content(settings).view!!.findViewById<View>(R.id.layoutSetRCode).visibility)
    }

    @Test
    fun bindPhoneAndAlipayThenLogout() {
        // a user who came by Alipay has no phone: the settings offer to bind one
        val api = retrofit.create(UserServices::class.java)
        // The Alipay login creates a user holding only this Alipay id, with no phone, and returns
        // its token.
        val token = api.loginForZFB(UserServices.ZFB_LOGIN_URL, "alipay-77").blockingFirst().token
        app.logined(token)
        val (main, settings) = settings()
        val content = AppRun.content(settings).view!!
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.layoutSetBindPhone).visibility)
        // The bind goes through the server's bindPhoneNumber. It refuses users who already have a
        // phone and checks the code against the new number.
        page(settings, R.id.layoutSetBindPhone) {
            (text(it, R.id.etPhoneNo) as EditText).setText("13500000005")
            (text(it, R.id.etCheckCode) as EditText).setText(getCode(it, R.id.btnGetPhoneCheckCodeF, "13500000005"))
            AppRun.click(text(it, R.id.btnSetSubmit))
        }
        assertEquals("13500000005", server.user("13500000005").phone)
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.layoutSetPhone).visibility)

        // Alipay is bound already: its toast
        AppRun.click(content.findViewById(R.id.layoutSetAccountBindZFB))
        // The bound-already toast is read right after the click, with no wait in between.
        assertEquals(app.getString(R.string.setting_account_bind_zfb_ed_fail), toast())

        // WeChat needs its app
        AppRun.click(content.findViewById(R.id.layoutSetAccountBindVX))
        // No WeChat app is installed on the Robolectric device, so the row toasts that the app is
        // missing instead of binding.
        assertEquals(app.getString(R.string.other_login_no_ins_vx), toast())

        AppRun.click(content.findViewById(R.id.layoutSetAccountLogout))
        // The logout row asks for confirmation first; the latest dialog is that question, and its
        // positive button logs out.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        assertFalse(app.isLogined())
        assertEquals(app.getString(R.string.user_login_out_ok_toast), toast())
        assertTrue(settings.isFinishing)
        // Returning the settings' result to main lets the mine tab switch to its logged-out top
        // layout.
        AppRun.returnResult(main, settings)
        assertEquals(View.VISIBLE, AppRun.tab(main, MineFragment::class.java).view!!.findViewById<View>(R.id.l_mine_top_layout_no_login).visibility)
    }

    @Test
    fun bindAlipayAndQQ() {
        val phone = AppRun.registeredUser(server)
        val (_, settings) = settings()
        // The row first fetches sign-in params from the server's alipay/getLoginParams.
        // AuthTask.authV2, as defined under the SDK classes, then blocks about a second and
        // grants, and the app binds the open id it returns; the waits cover that delay.
        AppRun.click(AppRun.content(settings).view!!.findViewById(R.id.layoutSetAccountBindZFB))
        AppRun.waitFor("the auth text") { server.paths.contains("/third_part/alipay/getLoginParams") }
        AppRun.waitFor("the binding") { toast() == app.getString(R.string.setting_account_bind_zfb_ok_toast) }
        assertTrue(server.user(phone).alipay != null)

        (AppRun.content(settings) as com.bradarix.toutiao.fragments.maintab.user.SettingFragment).bindToQQ()
        AppRun.waitFor("the binding") { toast() == app.getString(R.string.setting_account_bind_qq_ok_toast) }
        assertTrue(server.user(phone).qq != null)
    }
}
