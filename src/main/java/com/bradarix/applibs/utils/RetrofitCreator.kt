/*
 * Builds the shared network stack: an OkHttp client whose interceptors add app and device
 * parameters to each query and then sign it, a Gson with a date format and a Page adapter, and a
 * Retrofit over both. Device values are read once, when applicationRetrofit is first set.
 * getPublicParams turns them into parameters and re-reads the device id and carrier while they are
 * still unknown. addSystemParamsAndSign does the same merge and signing for a plain URL string.
 * Until applicationRetrofit is set, the interceptors leave URLs unchanged.
 */
package com.bradarix.applibs.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.bradarix.framework.page.Page
import com.bradarix.framework.page.PageGsonTypeAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 请求: 公共参数
 * 依赖Application
 */

@Suppress("FunctionName")

/**
 * 服务器域名或IP
 */
const val BASE_URL = "http://service.example/"

/**
 * 服务url中的一部分
 */
const val BASE_URL_API = "${BASE_URL}api/"

/**
 * app_id and sign_ver go into every signed query and into the signed text. sha256_HMAC_secret keys
 * the HMAC in both getSign and SignInterceptor.
 */
internal const val app_id = "101"
internal const val sha256_HMAC_secret = "secret"
internal const val sign_ver = "1.0"

/**
 * 依赖Application Context
 */
var applicationRetrofit: Context? = null
    set(value) {
        // Only the first non-null context is kept; null and any later context are ignored, so
        // version, device id, carrier and screen size come from the first one.
        if (value != null && field == null) {
            field = value
            appVersion = getAppVersionName(value)
            imei = getIMEI(value)
            carrier = getCarrier(value)
            val dm = value.resources.displayMetrics
            displayMetricsWidth = dm.widthPixels
            displayMetricsHeight = dm.heightPixels
        }
    }

/**
 * A carrier of 0 and an empty imei mean the value is not yet known; getPublicParams retries them.
 */
private var carrier = 0
private var appVersion = ""
private var imei = ""
private val os = 1
private val osv = Build.VERSION.RELEASE
private val make = Build.MANUFACTURER
private val model = Build.MODEL
// 设备类型
private var devicetype = 1

private var displayMetricsWidth = 0
private var displayMetricsHeight = 0

/**
 * 获得App版本名，失败时返回空字符串
 */
fun getAppVersionName(context: Context): String {
    // A null or empty version name gives an empty string, and so does any exception.
    var versionName = ""
    try {
        val pm = context.packageManager
        val pi = pm.getPackageInfo(context.packageName, 0)
        versionName = pi.versionName
        if (versionName == null || versionName.length <= 0) {
            return ""
        }
    } catch (e: Exception) {
    }
    return versionName
}

/**
 * 获得设备标识，优先读取本地缓存
 */
@SuppressLint("HardwareIds")
fun getIMEI(context: Context): String {
    var imei = ""
    // A stored id wins. Otherwise the id is read only with READ_PHONE_STATE granted, and only a
    // non-empty one is stored. Without permission or an id, the result is empty.
    var did = context.getSharedPreferencesMainDef().getString("_d_i_e", "")
    if (!TextUtils.isEmpty(did)) {
        return did
    }
    if (context.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        did = tm?.deviceId
        if (!TextUtils.isEmpty(did)) {
            context.getSharedPreferencesMainDef_putString("_d_i_e", did)
            imei = did
        }
    }
    return imei
}

/**
 * 获得运营商名称，优先读取本地缓存
 */
@SuppressLint("HardwareIds")
fun getProvidersName(context: Context): String {
    // The stored name is returned as it is, or "unknow" when none is stored. Only an empty value,
    // with READ_PHONE_STATE granted, leads to the subscriber id lookup.
    var providersName = context.getSharedPreferencesMainDef_String("_d_p_n", "unknow")!!
    if (TextUtils.isEmpty(providersName) && context.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val IMSI = telephonyManager?.subscriberId
        if (IMSI != null) {
            // The leading digits of the subscriber id pick one of three fixed names. Any other
            // prefix leaves the name empty, so nothing is stored.
            if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
                providersName = "\u4e2d\u56fd\u79fb\u52a8"
            } else if (IMSI.startsWith("46001")) {
                providersName = "\u4e2d\u56fd\u8054\u901a"
            } else if (IMSI.startsWith("46003")) {
                providersName = "\u4e2d\u56fd\u7535\u4fe1"
            }
            if (!TextUtils.isEmpty(providersName)) {
                context.getSharedPreferencesMainDef_putString("_d_p_n", providersName)
            }
        }
    }
    return providersName
}

/**
 * 运营商编号：1=移动，2=联通，3=电信，0=未知
 */
fun getCarrier(context: Context): Int {
    // Exact matches of the three names give 3, 1 or 2; anything else, "unknow" included, gives 0.
    when (getProvidersName(context)) {
        "\u4e2d\u56fd\u7535\u4fe1" -> return 3
        "\u4e2d\u56fd\u79fb\u52a8" -> return 1
        "\u4e2d\u56fd\u8054\u901a" -> return 2
    }
    return 0
}

/**
 * 获得App公共参数
 */
internal fun getPublicParams(): Map<String, String> {

    // With a context set, a device id that becomes readable later, for example after the
    // permission is granted, reaches later requests.
    if (applicationRetrofit != null) {
        if (TextUtils.isEmpty(imei)) imei = getIMEI(applicationRetrofit!!)
        // carrier
        if (carrier == 0) carrier = getCarrier(applicationRetrofit!!)
    }

    val params = mutableMapOf<String, String>()
    params.put("app_version", appVersion)
    params.put("device_id", imei)
    params.put("os", os.toString())
    params.put("osv", osv)
    params.put("make", make)
    params.put("model", model)
    params.put("devicetype", devicetype.toString())
    params.put("carrier", carrier.toString())
    // conn, token and the custom parameters dereference applicationRetrofit with !!, so call this
    // only after it is set, as PublicParamsInterceptor checks.
    params.put("conn", getConnType(applicationRetrofit!!).toString())
    // token
    params.put("token", applicationRetrofit!!.getLoginToken())
    // 屏幕尺寸
    params.put("w", displayMetricsWidth.toString())
    params.put("h", displayMetricsHeight.toString())
    // sw and sh repeat w and h; a 1080 by 1920 screen sends 1080 and 1920 twice.
    params.put("sw", displayMetricsWidth.toString())
    params.put("sh", displayMetricsHeight.toString())

    // Custom parameters are added last and replace built-in keys of the same name; returning os=2
    // sends 2 instead of 1. A null map adds nothing.
    if (customPublicParams != null) {
        val map = customPublicParams?.invoke(applicationRetrofit!!)
        if (map != null) {
            params.putAll(map)
        }
    }
    return params
}

var customPublicParams: ((Context) -> Map<String, String>)? = null

private fun getSysParams(): Map<String, String> {

    // Seconds by integer division, so 1,234,567 ms gives 1234. The random sign_once makes each
    // signature differ.
    val time = Date().time / 1000
    val signOnce = UUID.randomUUID().toString()
    val params = mutableMapOf<String, String>()
    params.put("app_id", app_id)
    params.put("ver", sign_ver)
    params.put("sign_once", signOnce)
    params.put("timestamp", time.toString())
    return params
}


/**
 * 获得请求参数签名
 */
private fun getSign(allParamsNoSign: Map<String, String>): String {
    // Entries are joined as key=value& in insertion order, without sign, and the last '&' is
    // dropped: {a=1, b=2} gives "a=1&b=2". The system parameters keep the map from being empty
    // here.
    val apns = allParamsNoSign.toMutableMap()
    if (apns.containsKey("sign")) apns.remove("sign")
    val ps = StringBuilder()
    for ((key, value) in apns) ps.append("$key=$value&")
    ps.deleteCharAt(ps.length - 1)
    val s = ps.toString()
    return sha256_HMAC(sha256_HMAC_secret, s)
}

/**
 * get url中的参数
 */
fun getUrlParams(url: String): Map<String, String> {
    // Takes the text after the last '?', splits it on '&', and splits each piece at its first '='.
    // "x?a=1&b&c=2=3" gives {a=1, c=2=3}. A repeated key keeps its last value, and nothing is
    // percent-decoded.
    var resultUrl = url
    val index = resultUrl.lastIndexOf("?")
    if (index < 0) return mapOf()
    resultUrl = resultUrl.substring(index + 1)
    val s = resultUrl.split("&")
    val tempMap = mutableMapOf<String, String>()
    for (a in s) {
        val i = a.indexOf("=")
        if (i > -1) {
            tempMap.put(a.substring(0, i), a.substring(i + 1))
        }
    }
    return tempMap
}

/**
 * get url 域名地址，服务器，非完整url地址
 */
fun getUrlHost(url: String): String {
    val index = url.lastIndexOf("?")
    return if (index < 0) url else url.substring(0, index)
}

/**
 * 获得未签名的全部请求参数
 */
private fun getAllParamsNotSigned(url: String): Map<String, String> {
    // Later maps overwrite earlier ones, so system and public parameters replace same-named URL
    // parameters.
    val defParams = getUrlParams(url)
    val sysParams = getSysParams()
    val pubParams = getPublicParams()
    val allParams = mutableMapOf<String, String>()
    allParams.putAll(defParams)
    allParams.putAll(sysParams)
    allParams.putAll(pubParams)
    return allParams
}

/**
 * 添加签名信息，返回一个完整的http url
 */
fun addSystemParamsAndSign(url: String): String {
    // The sign is computed over the merged parameters and appended last; nothing is encoded.
    val host = getUrlHost(url)
    val allParams = getAllParamsNotSigned(url)
    val sign = getSign(allParams)
    val all = allParams.toMutableMap()
    all.put("sign", sign)
    val result = StringBuilder(host)
    result.append("?")
    for ((key, value) in all) {
        result.append("$key=$value&")
    }
    result.deleteCharAt(result.length - 1)
    return result.toString()
}


/**
 * 网络状态
 */
private fun getConnType(context: Context): Int {
    // Returns -1 with no connectivity service. Returns 0 without ACCESS_NETWORK_STATE, without an
    // available active network, or for an unmatched type. Returns 1 for Wi-Fi, and 2, 3 or 4 by
    // mobile generation.
    val NETWORK_NONE = -1
    val NETWORK_UNKNOWN = 0
    val NETWORK_WIFI = 1
    val NETWORK_2G = 2
    val NETWORK_3G = 3
    val NETWORK_4G = 4

    val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            ?: return NETWORK_NONE
    if (context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
        val activeNetInfo = connManager.activeNetworkInfo
        if (activeNetInfo == null || !activeNetInfo.isAvailable) {
            return NETWORK_UNKNOWN
        }
        // Wi-Fi that is connected or connecting is checked first, so it wins over a mobile
        // connection that is up at the same time.
        val wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (wifiInfo != null) {
            val state = wifiInfo.state
            if (state != null)
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return NETWORK_WIFI
                }
        }
        val networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) ?: return NETWORK_UNKNOWN
        val state = networkInfo.state
        val strSubTypeName = networkInfo.subtypeName
        if (state != null)
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                // The generation comes from the active network's subtype. Unlisted subtypes fall
                // back to the subtype name, compared case-insensitively, then to 0.
                when (activeNetInfo.subtype) {
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN
                    -> return NETWORK_2G
                    TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP
                    -> return NETWORK_3G
                    TelephonyManager.NETWORK_TYPE_LTE
                    -> return NETWORK_4G
                    else -> if (strSubTypeName.equals("TD-SCDMA", ignoreCase = true) || strSubTypeName.equals("TD-WCDMA", ignoreCase = true) || strSubTypeName.equals("TD-CDMA2000", ignoreCase = true)) {
                        return NETWORK_3G
                    }
                }
            }
    }
    return NETWORK_UNKNOWN
}

/**
 * Interceptors run in the order they are added, so public parameters are added before signing and
 * get signed. Logging sees the final URL but, at NONE, logs nothing.
 */
val httpClient: OkHttpClient = OkHttpClient().newBuilder().apply {
    connectTimeout(5, TimeUnit.SECONDS)
    writeTimeout(6, TimeUnit.SECONDS)
    readTimeout(6, TimeUnit.SECONDS)
    addInterceptor(PublicParamsInterceptor())
    addInterceptor(SignInterceptor())
    val logging = HttpLoggingInterceptor()
    logging.level = HttpLoggingInterceptor.Level.NONE
    addInterceptor(logging)
}.build()

/**
 * Gson解析自定义
 */
val gson: Gson = GsonBuilder()
        .serializeNulls()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .registerTypeAdapter(Page::class.java, PageGsonTypeAdapter.getAdapterByTotalNum("page",
                "max_per_page",
                "total_count",
                "list"))
        .create()


/**
 * Every Retrofit shares httpClient. The base URL must end with '/', or Retrofit's builder throws.
 */
var retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL_API)
        .client(httpClient)
        .addConverterFactory(CustomGsonConverterFactory(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
    internal set

fun retrofitNewBaseUrl(baseUrl: String): Retrofit {
    retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(CustomGsonConverterFactory(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    return retrofit
}

/**
 * This differs from retrofitNewBaseUrl only in using GsonConverterFactory. Whichever of the two
 * ran last sets retrofit.
 */
fun retrofitNewBaseUrl2(baseUrl: String): Retrofit {
    retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    return retrofit
}
