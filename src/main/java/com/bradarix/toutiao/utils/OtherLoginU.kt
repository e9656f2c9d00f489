/*
 * Handles sign-in, account binding and sharing for the app's fragments through the Tencent
 * OpenSDK, the Tencent QQ SDK and the Alipay SDK. initOther must run before any vx login or bind
 * path, because those paths dereference vx_api with !!. Each vx auth request registers an OnResp
 * in a shared list, and IWXAPI.onResp later posts every response to a main-looper Handler that
 * passes it to all listeners. The QQ and ZFB flows instead give the SDK a callback or an Rx chain
 * that ends in the matching ...To function. Sharing opens a picker whose index selects the target,
 * and news shares are also reported to the server with retries.
 */
package com.bradarix.toutiao.utils

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import cn.belmemex.toutiao.R
import com.alipay.sdk.app.AuthTask
import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.applicationRetrofit
import com.bradarix.applibs.utils.retrofit
import com.bradarix.applibs.utils.getSharedPreferencesMainDef_Long
import com.bradarix.applibs.utils.getSharedPreferencesMainDef_putLong
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.fragments.maintab.news.NewsDetailsFragment
import com.bradarix.toutiao.fragments.maintab.user.InviteFragment
import com.bradarix.toutiao.fragments.maintab.user.LoginFragment
import com.bradarix.toutiao.fragments.maintab.user.SettingFragment
import com.bradarix.toutiao.httpapis.TaskServices
import com.bradarix.toutiao.httpapis.UserServices
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import org.json.JSONObject

//qq
const val QQ_APPID = "YOUR_QQ_APPID"
//vx
const val VX_APPID = "YOUR_VX_APPID"

/**
 * Null until initOther runs. The login and bind paths throw if called before that, while shareToVX
 * uses ?. and sends nothing.
 */
var vx_api: IWXAPI? = null

const val QQ_SCOPE = "get_user_info"
/**
 * Also reused as the request state in both vx auth flows.
 */
const val VX_SCOPE = "snsapi_userinfo"

typealias OnResp = (resp: BaseResp) -> Unit

/**
 * Every listener registered at the time a response is posted receives that response, and each
 * listener stays in the list until it removes itself.
 */
private val cacheOnResp: MutableList<OnResp> = mutableListOf()

// Listeners may remove themselves while being notified, so iterate over a copy
private val responseHandler =
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            cacheOnResp.toList().forEach { i -> i(msg.obj as BaseResp) }
            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not run.
            true
        })

/**
 * Creates the shared API object and registers the app id with it. Call this once, before any vx
 * login, bind or share.
 */
fun initOther(app: Application) {
    vx_api = WXAPIFactory.createWXAPI(app, VX_APPID)
    vx_api!!.registerApp(VX_APPID)
}

fun LoginFragment.loginForVX() {
    // The checks run in order, so a device without the app gets the first toast even though the
    // version check would also fail.
    if (!vx_api!!.isWXAppInstalled) {
        this.showToast(R.string.other_login_no_ins_vx)
    } else if (!(vx_api!!.wxAppSupportAPI >= com.tencent.mm.opensdk.constants.Build.MIN_SDK_INT)) {
        this.showToast(R.string.other_login_no_ins_vx_)
    } else {
        val req = SendAuth.Req()
        req.scope = VX_SCOPE
        req.state = VX_SCOPE
        // lateinit lets the lambda refer to itself in order to unregister. The lambda consumes
        // whatever response arrives next and removes itself even when that response is not a
        // SendAuth.Resp or its code is not ERR_OK, so a cancel or denial ends the flow without any
        // message.
        lateinit var respListener: OnResp
        respListener = {
            Handler().post { ->
                if (it is SendAuth.Resp) {
                    // Only ERR_OK continues; every other error code is dropped.
                    when (it.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            val code = it.code
                            this.loginForVXTo(code)
                        }
                    }
                }
            }
            vx_api!!.removeOnResp(respListener)
        }
        // The listener is registered before sendReq, so it is already in the list when the
        // response is dispatched.
        vx_api!!.regOnResp(respListener)
        vx_api!!.sendReq(req)
    }
}

fun LoginFragment.loginForQQ() {
    // A new instance is created on each call. Login starts only when the session is not already
    // valid; with a valid session nothing happens and loginForQQTo is never reached.
    val tencent = Tencent.createInstance(QQ_APPID, this.appApplication)
    if (!tencent.isSessionValid) tencent.login(this, QQ_SCOPE, object : IUiListener {
        override fun onComplete(response: Any?) {
            // Only a JSONObject that carries openid goes on; onCancel and onError do nothing.
            if (response != null && response is JSONObject && response.has("openid")) {
                val openID = response.getString("openid")
                this@loginForQQ.loginForQQTo(openID)
            }
        }

        override fun onCancel() {
        }

        override fun onError(error: UiError?) {
        }
    })
}

/**
 * Same flow as loginForVX, except that the code is handed to bindForVXTo.
 */
fun SettingFragment.bindToVX() {
    if (!vx_api!!.isWXAppInstalled) {
        this.showToast(R.string.other_login_no_ins_vx)
    } else if (!(vx_api!!.wxAppSupportAPI >= com.tencent.mm.opensdk.constants.Build.MIN_SDK_INT)) {
        this.showToast(R.string.other_login_no_ins_vx_)
    } else {
        val req = SendAuth.Req()
        req.scope = VX_SCOPE
        req.state = VX_SCOPE
        lateinit var respListener: OnResp
        respListener = {
            Handler().post { ->
                if (it is SendAuth.Resp) {
                    when (it.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            val code = it.code
                            this.bindForVXTo(code)
                        }
                    }
                }
            }
            vx_api!!.removeOnResp(respListener)
        }
        vx_api!!.regOnResp(respListener)
        vx_api!!.sendReq(req)
    }
}

/**
 * Same flow as loginForQQ, except that the openid is handed to bindForQQTo.
 */
fun SettingFragment.bindToQQ() {
    val tencent = Tencent.createInstance(QQ_APPID, this.appApplication)
    if (!tencent.isSessionValid) tencent.login(this, QQ_SCOPE, object : IUiListener {
        override fun onComplete(response: Any?) {
            if (response != null && response is JSONObject && response.has("openid")) {
                val openID = response.getString("openid")
                bindForQQTo(openID)
            }
        }

        override fun onCancel() {
        }

        override fun onError(error: UiError?) {
        }
    })
}

/**
 * Two stages. The server first returns an auth string, shown with progress; then AuthTask.authV2
 * runs that string on a new thread, and its result is checked back on the main thread.
 */
fun LoginFragment.loginForZFB() {
    val observable = this.createServices(UserServices::class.java)
            .showProgress(this)
            .callNetData { it.getZFBAuthStr(UserServices.ZFB_LOGIN_GETAUTH_URL) }
            .map { it.authStr }
    observable.observeOnAndroidMain()
            .hideProgress(this)
            .subscribe({ authinfo ->
                val observable = Observable.just(authinfo)
                        .observeOn(Schedulers.newThread())
                        .map { o -> AuthTask(activity).authV2(o, true) }
                        .map { m -> AuthResult(m, true) }
                observable.observeOnAndroidMain()
                        .filter { authResult ->
                            // resultStatus 为“9000”且result_code 为“200”则代表授权成功
                            val resultStatus = authResult.resultStatus
                            val resultCode = authResult.resultCode
                            // A failing result shows a toast with its auth code, and the filter
                            // below then drops it, so loginForZFBTo only receives results with
                            // status 9000 and code 200.
                            if (!TextUtils.equals(resultStatus, "9000") || !TextUtils.equals(resultCode, "200")) {
                                val authCode = authResult.authCode
                                // 授权失败
                                val authCodeTip = String.format("authCode:%s", authCode)
                                this.showToast("授权失败$authCodeTip")
                            }
                            TextUtils.equals(resultStatus, "9000") && TextUtils.equals(resultCode, "200")
                        }
                        .subscribe { authResult ->
                            loginForZFBTo(authResult.alipayOpenId)
                        }

            }, { error ->
                handleRxRetrofitError1(error)
            })
}

/**
 * Same two-stage flow as loginForZFB, except that it ends in bindForZFBTo.
 */
fun SettingFragment.bindToZFB() {
    val observable = this.createServices(UserServices::class.java)
            .showProgress(this)
            .callNetData { it.getZFBAuthStr(UserServices.ZFB_LOGIN_GETAUTH_URL) }
            .map { it.authStr }
    observable.observeOnAndroidMain()
            .hideProgress(this)
            .subscribe({ authinfo ->
                val observable = Observable.just(authinfo)
                        .observeOn(Schedulers.newThread())
                        .map { o -> AuthTask(activity).authV2(o, true) }
                        .map { m -> AuthResult(m, true) }
                observable.observeOnAndroidMain()
                        .filter { authResult ->
                            // resultStatus 为“9000”且result_code 为“200”则代表授权成功
                            val resultStatus = authResult.resultStatus
                            val resultCode = authResult.resultCode
                            if (!TextUtils.equals(resultStatus, "9000") || !TextUtils.equals(resultCode, "200")) {
                                val authCode = authResult.authCode
                                // 授权失败
                                val authCodeTip = String.format("authCode:%s", authCode)
                                this.showToast("授权失败$authCodeTip")
                            }
                            TextUtils.equals(resultStatus, "9000") && TextUtils.equals(resultCode, "200")
                        }
                        .subscribe { authResult ->
                            bindForZFBTo(authResult.alipayOpenId)
                        }

            }, { error ->
                handleRxRetrofitError1(error)
            })

}

/**
 * Reports one share to the server and retries on failure by calling itself with times + 1.
 * Starting from 0, this allows at most six attempts (times 0 through 5). On success, the current
 * time in millis is stored under _lastSubmit_share_time.
 */
private fun submitShare(times: Int){
    applicationRetrofit!!.getSharedPreferencesMainDef_Long("_lastSubmit_share_time", 0L)
    if (times<=5) Observable.just(retrofit.create(TaskServices::class.java)).callNetData { it.submitShare() }.subscribe({
        val current = Calendar.getInstance()
        applicationRetrofit!!.getSharedPreferencesMainDef_putLong("_lastSubmit_share_time", current.timeInMillis)
        Log.d("submitShare","OK")
    },{
        Log.d("submitShare","",it)
        submitShare(times + 1)
    })
}

fun NewsDetailsFragment.share(newsId: String?) {
    // A null newsId throws here, and an empty one neither shares nor reports.
    val msg = newsId!!
    if(!TextUtils.isEmpty(msg)){
        shareMsg(this,msg)
        // The report is started here rather than from the share callback, so it does not depend on
        // which target is chosen.
        submitShare(0)
    }
}

fun InviteFragment.share(msg: String) {
    shareMsg(this,msg)
}

/**
 * The index selects the target: 0 is a vx chat, 1 is the vx timeline, 2 is QQ and 3 is the system
 * chooser. Any other value does nothing.
 */
private fun shareMsg(receiver: AppBaseFragment, msg: String) {
    createSharePop(receiver.activity, {
        when (it) {
            0 -> shareToVX(receiver.context, msg, false)
            1 -> shareToVX(receiver.context, msg, true)
            2 -> shareToQQ(receiver.context, msg)
            3 -> shareToSystem(receiver.context, msg)
        }
    })
}

private fun shareToVX(context: Context, msg: String, isPengYouQuan: Boolean) {
    // For example, a msg starting with "https:" is sent as a WXWebpageObject, while anything else
    // is sent as plain text.
    val obj = if (msg.startsWith("http:") || msg.startsWith("https:")) {
        val tmp = WXWebpageObject()
        tmp.webpageUrl = msg
        tmp
    } else {
        val textObj = WXTextObject()
        textObj.text = msg
        textObj
    }
    val vxmsg = WXMediaMessage()
    vxmsg.mediaObject = obj
    // The title is the app's label, read from the application info.
    vxmsg.title = context.getString(context.applicationInfo.labelRes)
    val req = SendMessageToWX.Req()
    // The transaction is the message text itself.
    req.transaction = msg
    req.message = vxmsg
    // When this is false, the request keeps the SDK's default scene.
    if (isPengYouQuan) {
        req.scene = SendMessageToWX.Req.WXSceneTimeline
    }
    vx_api?.sendReq(req)
}

private fun shareToQQ(context: Context, msg: String) {
    context.showToast("功能未完成")
}

private fun shareToSystem(context: Context, msg: String) {
    val textIntent = Intent(Intent.ACTION_SEND)
    textIntent.type = "text/plain"
    textIntent.putExtra(Intent.EXTRA_TEXT, msg)
    // Wrapping the intent in a chooser makes the user pick an app every time, instead of a default
    // app being used.
    context.startActivity(Intent.createChooser(textIntent, "分享"))
}

fun IWXAPI.regOnResp(onResp: OnResp) {
    cacheOnResp.add(onResp)
}

/**
 * Removes a listener by equality, so the same lambda instance that was registered must be passed.
 */
fun IWXAPI.removeOnResp(onResp: OnResp) {
    cacheOnResp.remove(onResp)
}

/**
 * Responses are posted as message 0, so listeners run on the main thread whichever thread calls
 * this. The receiver is not used, because all listeners share one list.
 */
fun IWXAPI.onResp(resp: BaseResp) {
    responseHandler.sendMessage(responseHandler.obtainMessage(0, resp))
}
