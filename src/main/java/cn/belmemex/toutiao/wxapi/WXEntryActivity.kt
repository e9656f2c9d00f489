/*
 * Receives the result of a WeChat open SDK request, such as a login authorisation, logs the
 * outcome and then closes itself. onCreate hands the launching intent to the shared vx_api, which
 * calls back onReq or onResp on this activity. onResp first forwards the response to vx_api's own
 * onResp before logging it.
 */
package cn.belmemex.toutiao.wxapi

import android.os.Bundle
import android.util.Log

import com.bradarix.applibs.framework.AppBaseActivity
import com.bradarix.toutiao.utils.onResp
import com.bradarix.toutiao.utils.vx_api
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : AppBaseActivity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK decodes the intent and dispatches it to this handler, so no content view is set.
        vx_api!!.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp) {
        vx_api!!.onResp(resp)
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                Log.i("WXTest", "onResp OK")

                when (resp) {
                    is SendAuth.Resp -> resp.code.let {
                        Log.i("WXTest", "onResp code = $it")
                    }
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Log.i("WXTest", "onResp ERR_USER_CANCEL ")
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                Log.i("WXTest", "onResp ERR_AUTH_DENIED")
            }
            else -> {
                Log.i("WXTest", "onResp default errCode ${resp.errCode}")
            }
        }
        // Runs after every error code, so the activity closes whatever the outcome.
        finish()
    }

    override fun onReq(req: BaseReq) {
        Log.d("A", "bbb")
    }
}
