/*
 * Receives the callbacks that WeChat sends through this activity. Each launch intent and each new
 * intent is passed to IWXAPI.handleIntent, which calls onReq or onResp. Requests are only logged.
 * Responses are mapped to a status string for the log; subscribe, mini-program and business-view
 * responses show their fields in a toast, and a non-blank auth code is forwarded to MainActivity
 * as an extra. Both onReq and onResp end with finish, so the activity only lives while it handles
 * one intent.
 */
package com.renrivik.mrwa

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.widget.Toast

import com.renrivik.mrwa.config.WxConfig
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.lang.ref.WeakReference
import java.util.Locale

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null
    private lateinit var handler: MyHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here with false as the third argument, whereas MainActivity passes true.
        api = WXAPIFactory.createWXAPI(this, WxConfig.WX_ID, false)
        handler = MyHandler(this)
        // An exception from handleIntent on the launch intent only prints a stack trace instead of
        // crashing the activity.
        try {
            api?.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * setIntent keeps getIntent in line with the latest delivery. api was assigned in onCreate,
     * which Android always runs before onNewIntent, so the !! holds.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        Log.d(TAG, "req type - " + req.type)
        finish()
    }

    override fun onResp(resp: BaseResp) {
        Log.d(TAG, "resp type - " + resp.type)
        val result: Int
        // Maps the error code to a string resource for the log. For example, ERR_USER_CANCEL logs
        // errcode_cancel, and any code not listed, such as ERR_COMM, logs errcode_unknown.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> result = R.string.errcode_success
            BaseResp.ErrCode.ERR_USER_CANCEL -> result = R.string.errcode_cancel
            BaseResp.ErrCode.ERR_AUTH_DENIED -> result = R.string.errcode_deny
            BaseResp.ErrCode.ERR_UNSUPPORT -> result = R.string.errcode_unsupported
            else -> result = R.string.errcode_unknown
        }
        Log.d(TAG, getString(result))
        // Each response type is tested on its own. The cast relies on type matching the Resp
        // subclass, and a mismatch would throw ClassCastException.
        if (resp.type == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            val subscribeMsgResp = resp as SubscribeMessage.Resp
            // Locale.CHINA fixes how the %d scene number is formatted.
            val text = String.format(
                Locale.CHINA, "openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s",
                subscribeMsgResp.openId, subscribeMsgResp.templateID,
                subscribeMsgResp.scene, subscribeMsgResp.action,
                subscribeMsgResp.reserved
            )
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
        if (resp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            val launchMiniProgramResp = resp as WXLaunchMiniProgram.Resp
            val text = String.format(
                "openid=%s\nextMsg=%s\nerrStr=%s",
                launchMiniProgramResp.openId,
                launchMiniProgramResp.extMsg,
                launchMiniProgramResp.errStr
            )
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
        // 打开业务视图的响应
        if (resp.type == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
            val openBusinessViewResp = resp as WXOpenBusinessView.Resp
            val text = String.format(
                "openid=%s\nextMsg=%s\nerrStr=%s\nbusinessType=%s",
                openBusinessViewResp.openId,
                openBusinessViewResp.extMsg,
                openBusinessViewResp.errStr,
                openBusinessViewResp.businessType
            )
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
        // 打开业务网页的响应
        if (resp.type == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW) {
            val openBusinessWebviewResp = resp as WXOpenBusinessWebview.Resp
            // The ret line shows the response's errCode, not a separate field.
            val text = String.format(
                Locale.CHINA, "businessType=%d\nresultInfo=%s\nret=%d",
                openBusinessWebviewResp.businessType,
                openBusinessWebviewResp.resultInfo,
                openBusinessWebviewResp.errCode
            )
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
        // Only a non-blank auth code starts MainActivity; a null or blank code just falls through
        // to finish.
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            val code = (resp as SendAuth.Resp).code
            Log.d(TAG, "code - " + code)
            if (!code.isNullOrBlank()) {
                val jumpIntent = Intent(this, MainActivity::class.java)
                jumpIntent.putExtra("EXTRA_PARAM_WX_AUTH_CODE", code)
                startActivity(jumpIntent)
            }
        }
        // Runs for every response type, whatever the branches above did.
        finish()
    }

    companion object {
        private const val TAG = "WXEntryActivity"
    }

    private class MyHandler(wxEntryActivity: WXEntryActivity) : Handler() {
        private val wxEntryActivityWeakReference = WeakReference(wxEntryActivity)

        override fun handleMessage(msg: Message) {
            Log.d(TAG, "handleMessage what- " + msg.what)
        }
    }
}
