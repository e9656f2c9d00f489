/*
 * Exercises the shared framework under Robolectric: request signing and public parameters, the
 * status/result envelope, Page reading, login state and its broadcasts, and the two framework
 * screens. A local HttpServer, set up as the JVM's HTTP proxy, takes every request the app makes.
 * It records the request's URI in seenUrl and its body in seenBody, then answers with whatever the
 * test last put in answer. So each test sets answer before its call and reads seenUrl or seenBody
 * after the call returns. startServer and stopServer run around every test, so the proxy
 * properties never point at a stopped port.
 */
package com.bradarix.applibs

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.belmemex.toutiao.applibs.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.framework.AppCheckFragment
import com.bradarix.applibs.framework.EXTRA_BUNDLE
import com.bradarix.applibs.framework.EXTRA_CLS
import com.bradarix.applibs.framework.EXTRA_RESULT_KEY_1
import com.bradarix.applibs.framework.EXTRA_TITLE
import com.bradarix.applibs.utils.BROADCAST_ACTION_LOGIN_STATE_CHANGE
import com.bradarix.applibs.utils.EXTRA_NAME_LOGIN_STATE_CHANGE_IS_LOGIN
import com.bradarix.applibs.utils.RemoteApiException
import com.bradarix.applibs.utils.getLoginToken
import com.bradarix.applibs.utils.gson
import com.bradarix.applibs.utils.isLogined
import com.bradarix.applibs.utils.loginOut
import com.bradarix.applibs.utils.logined
import com.bradarix.applibs.utils.retrofit
import com.bradarix.framework.page.Page
import com.bradarix.toutiao.framework.OnlyOneFragmentActivity
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpServer
import io.reactivex.Observable
import okhttp3.HttpUrl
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
import org.robolectric.shadows.ShadowLooper
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.net.InetSocketAddress
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class FrameworkTest {

    /**
     * Retrofit interface for the tests. Its paths are relative, and the test expects the client's
     * base URL to add the /api/ prefix to them.
     */
    interface Api {
        @GET("ping")
        fun ping(@Query("a") a: String): Observable<String>

        /**
         * Read through the app's Page handling, which maps page, max_per_page, total_count and
         * list onto the Page fields.
         */
        @GET("items")
        fun items(): Observable<Page<Item>>

        @POST("items")
        fun add(@Body item: Item): Observable<Item>
    }

    /**
     * name is declared non-null, yet an Item read from a null result has it null, so the tests
     * cast before comparing.
     */
    class Item(val name: String)

    private lateinit var server: HttpServer
    /**
     * The body every request gets back, whatever its path or method.
     */
    private var answer = ""
    /**
     * Null until a request reaches the server. Through a proxy the request line holds the absolute
     * URL, so HttpUrl.parse can read it.
     */
    private var seenUrl: String? = null
    /**
     * Empty for a GET, since the handler reads the request body on every exchange.
     */
    private var seenBody = ""

    @Before
    fun startServer() {
        // The app's HTTP calls reach this server through the JVM's proxy setting.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler runs on the server's own thread. The test reads seenUrl and seenBody only
        // after blockingFirst returns, which is after the request was handled.
        server.createContext("/") { ex ->
            seenUrl = ex.requestURI.toString()
            seenBody = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = answer.toByteArray()
            // Giving the exact length lets the client read the body to its end. A zero length
            // would mean a chunked reply.
            ex.sendResponseHeaders(200, body.size.toLong())
            // Closing the response stream ends the exchange.
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // Only HTTP proxy properties are set, so only plain-HTTP calls are routed here.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Cleared so that a later test without this server does not route through a closed port.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /**
     * HMAC-SHA256 of the text under the fixed test key, as lowercase hex with two digits per byte,
     * so 32 bytes give 64 characters.
     */
    private fun hmac(text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec("secret".toByteArray(), "HmacSHA256"))
        // %02x on a negative Byte adds 256 first, so the byte -1 prints as "ff" and not as a
        // sign-extended value.
        return mac.doFinal(text.toByteArray()).joinToString("") { String.format("%02x", it) }
    }

    @Test
    fun requestCarriesPublicParamsAndAMatchingSign() {
        answer = """{"status":0,"result":"pong"}"""
        // Stores a token, so the client must send it as the token parameter.
        RuntimeEnvironment.getApplication().logined("tok1")
        assertEquals("pong", retrofit.create(Api::class.java).ping("1").blockingFirst())

        val url = HttpUrl.parse(seenUrl!!)!!
        assertEquals("/api/ping", url.encodedPath())
        // Every public parameter must be present, together with the call's own parameter a.
        for (name in listOf("a", "app_version", "device_id", "os", "conn", "token", "app_id", "ver", "sign_once", "timestamp", "sign")) {
            assertTrue(name, url.queryParameterNames().contains(name))
        }
        assertEquals("tok1", url.queryParameter("token"))
        assertEquals("101", url.queryParameter("app_id"))
        assertEquals("1.0", url.queryParameter("ver"))
        val fixed = listOf("app_id", "ver", "sign_once", "timestamp", "sign")
        // Rebuilds the signed text. All parameters except the five fixed ones are sorted by name
        // and written as name=value&. Then come app_id, ver, sign_once and timestamp, in that
        // order, without a trailing &, and sign itself is left out. With a=1 the text starts with
        // "a=1&app_version=…&conn=…&device_id=…&os=…&token=tok1&app_id=101&ver=1.0&". Values are
        // the decoded query values.
        val text = url.queryParameterNames().filter { it !in fixed }.sorted()
            .joinToString("") { "$it=${url.queryParameter(it)}&" } +
                "app_id=101&ver=1.0&sign_once=${url.queryParameter("sign_once")}&timestamp=${url.queryParameter("timestamp")}"
        assertEquals(hmac(text), url.queryParameter("sign"))
    }

    @Test
    fun envelopeGivesResultOrItsError() {
        val api = retrofit.create(Api::class.java)
        // A non-zero status makes the call fail, and the exception carries both the status and
        // err_msg.
        answer = """{"status":20009,"err_msg":"no such user"}"""
        // blockingIterable rethrows the stream's error from first(), and runCatching catches it
        // for the checks.
        val refused = api.ping("1").blockingIterable().runCatching { first() }.exceptionOrNull()
        assertTrue(refused is RemoteApiException)
        assertEquals(20009, (refused as RemoteApiException).code)
        assertEquals("no such user", refused.msg)

        // Status 0 with no result key at all is a parse error, unlike an explicit null result
        // below.
        answer = """{"status":0}"""
        assertTrue(api.ping("1").blockingIterable().runCatching { first() }.exceptionOrNull() is JsonParseException)

        // a body goes out as JSON; a null result is an empty value of the declared type
        answer = """{"status":0,"result":null}"""
        val added: Item = api.add(Item("x")).blockingFirst()
        assertEquals("""{"name":"x"}""", seenBody)
        assertEquals(null, added.name as String?)
        // For the same null result, a String call gives "", and a Page call gives a page with no
        // items.
        assertEquals("", api.ping("1").blockingFirst())
        assertEquals(0, api.items().blockingFirst().pageData.size)
    }

    @Test
    fun pageIsReadWithItsKeysAndFirstPageCorrection() {
        // Page 1 with no total_count, three items and max_per_page 10.
        answer = """{"status":0,"result":{"page":1,"max_per_page":10,"list":[{"name":"a"},{"name":"b"},{"name":"c"}]}}"""
        val page = retrofit.create(Api::class.java).items().blockingFirst()
        assertEquals(1, page.pageIndex)
        assertEquals(10, page.pageSize)
        assertEquals("b", page.pageData[1].name)
        // page 1 without a total: the total is the items shown, one page in all
        assertEquals(3, page.totalNum)
        assertEquals(1, page.totalPage)

        // 7 items in pages of 2 give ceil(7/2) = 4 pages. Page 2 is not the last of 4.
        answer = """{"status":0,"result":{"page":2,"max_per_page":2,"total_count":7,"list":[{"name":"c"}]}}"""
        val second = retrofit.create(Api::class.java).items().blockingFirst()
        assertEquals(7, second.totalNum)
        assertEquals(4, second.totalPage)
        assertFalse(second.isLastPage)

        // a raw Page reads its items as plain objects
        val raw = gson.fromJson("""{"page":1,"list":[{"name":"a"}]}""", Page::class.java)
        assertEquals("a", (raw.pageData[0] as Map<*, *>)["name"])
    }

    @Test
    fun loginStateAndItsBroadcasts() {
        val app = RuntimeEnvironment.getApplication()
        val seen = mutableListOf<Boolean>()
        // Local broadcasts reach the receiver through the main looper, so seen fills only after
        // the looper is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // A missing extra counts as false.
                seen.add(intent.getBooleanExtra(EXTRA_NAME_LOGIN_STATE_CHANGE_IS_LOGIN, false))
            }
        }, IntentFilter(BROADCAST_ACTION_LOGIN_STATE_CHANGE))

        app.logined("t-42")
        assertTrue(app.isLogined())
        assertEquals("t-42", app.getLoginToken())
        app.loginOut()
        assertFalse(app.isLogined())
        assertEquals("", app.getLoginToken())
        // an empty token is a logout
        app.logined("")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, false, false), seen)

        // a token older than its lifetime logs out on the next check
        app.logined("t-43")
        // Writes the login time the login layer keeps, set 11 days back. The test expects this to
        // be past the token's lifetime, so the next isLogined check logs out and broadcasts false.
        app.getSharedPreferences("_config_sp", Context.MODE_PRIVATE).edit()
            .putLong("_config_sp_t_c_t", System.currentTimeMillis() - 11L * 24 * 3600 * 1000).commit()
        assertFalse(app.isLogined())
        ShadowLooper.idleMainLooper()
        // The first five broadcasts are fixed. More may follow, but the last one seen must be a
        // logout.
        assertEquals(listOf(true, false, false, true, false), seen.take(5))
        assertFalse(seen.last())
    }

    /**
     * Reads "text" from its arguments. The host passes EXTRA_BUNDLE as those arguments, which the
     * test checks on the view.
     */
    class SubmitFragment : AppBaseSubmitFragment() {
        override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(context).apply { text = arguments!!.getString("text") }
    }

    @Test
    fun onlyOneFragmentActivityHostsTheFragmentWithTitleAndResult() {
        val intent = Intent(RuntimeEnvironment.getApplication(), OnlyOneFragmentActivity::class.java)
            .putExtra(EXTRA_CLS, SubmitFragment::class.java)
            .putExtra(EXTRA_TITLE, "标题")
            .putExtra(EXTRA_BUNDLE, Bundle().apply { putString("text", "内容") })
        // setup runs create, start, resume and the first layout, so the fragment's view exists
        // when the test looks it up.
        val activity = Robolectric.buildActivity(OnlyOneFragmentActivity::class.java, intent).setup().get()
        // The host adds the fragment under its class name as the tag.
        val fragment = activity.supportFragmentManager.findFragmentByTag(SubmitFragment::class.java.name) as SubmitFragment
        assertEquals("内容", (fragment.view as TextView).text)
        assertEquals("标题", activity.supportActionBar!!.title)
        // Before any submit the host's result is cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        // Result extras are collected first, then setSubmitOK sets RESULT_OK with them and
        // finishes the host.
        fragment.addResultsBundle { putString(EXTRA_RESULT_KEY_1, "done") }
        fragment.setSubmitOK()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("done", shadowOf(activity).resultIntent.getStringExtra(EXTRA_RESULT_KEY_1))
        assertTrue(activity.isFinishing)
    }

    /**
     * load can be replaced, so each pass of the test decides how the load ends. The default calls
     * neither callback, so the first load stays in the loading state.
     */
    class CheckFragment : AppCheckFragment() {
        var load: ((Boolean) -> Unit, (Throwable?) -> Unit) -> Unit = { _, _ -> }
        override fun onCreateView1(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(context)
        override fun onViewCreated1(view: View?, savedInstanceState: Bundle?) {}
        /**
         * Hands the framework's two callbacks to whatever load is at that moment.
         */
        override fun onLoadStart(loadOk: (Boolean) -> Unit, loadError: (tr: Throwable?) -> Unit) = load(loadOk, loadError)
    }

    @Test
    fun checkFragmentShowsEachLoadState() {
        val intent = Intent(RuntimeEnvironment.getApplication(), OnlyOneFragmentActivity::class.java)
            .putExtra(EXTRA_CLS, CheckFragment::class.java)
        val activity = Robolectric.buildActivity(OnlyOneFragmentActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag(CheckFragment::class.java.name) as CheckFragment
        val root = fragment.view!!
        // Lists which of the four state views is visible. Each check expects exactly one.
        fun shown() = listOf(R.id.l_load_state_loading, R.id.l_load_state_loaded, R.id.l_load_state_loaded_no_data, R.id.l_load_state_loaded_error)
            .filter { root.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(R.id.l_load_state_loading), shown())

        // ok(true) leads to the loaded view, ok(false) to the no-data view, and an error to the
        // error view.
        for ((load, state) in listOf<Pair<((Boolean) -> Unit, (Throwable?) -> Unit) -> Unit, Int>>(
            Pair({ ok, _ -> ok(true) }, R.id.l_load_state_loaded),
            Pair({ ok, _ -> ok(false) }, R.id.l_load_state_loaded_no_data),
            Pair({ _, error -> error(RuntimeException("x")) }, R.id.l_load_state_loaded_error))) {
            fragment.load = load
            // Starts the load again, which calls onLoadStart with the newly set load. Posted work
            // is run before visibility is read.
            fragment.reLoadStart()
            ShadowLooper.idleMainLooper()
            assertEquals(listOf(state), shown())
        }
    }
}
