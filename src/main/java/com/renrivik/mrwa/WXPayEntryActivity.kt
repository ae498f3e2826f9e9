/*
 * Receives WeChat payment results and turns a success into a page callback request for
 * MainActivity. A successful COMMAND_PAY_BY_WX response whose extData is "vipPay" or "rechargePay"
 * brings MainActivity to the front with EXTRA_PARAM_PAY_UI_CALLBACK. ERR_COMM shows a failure
 * toast, and any other code is only logged. Every callback ends in finish, which is overridden so
 * the activity leaves without a transition animation.
 */
package com.renrivik.mrwa

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.renrivik.mrwa.config.WxConfig
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, WxConfig.WX_ID)
        api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // api is set in onCreate, which Android runs before any onNewIntent, so the !! holds.
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {
        Log.d(TAG, "req type - " + baseReq.type)
        finish()
    }

    override fun onResp(resp: BaseResp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode)
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.d(TAG, "onPayFinish,errCode=" + resp.errCode)
            // Picks the callback by the tag set on the request. For example, "vipPay", the tag
            // MainActivity.wxPay sets, sends "vip_pay_callback", "rechargePay" sends
            // "meidou_pay_callback", and any other extData starts nothing.
            if (BaseResp.ErrCode.ERR_OK == resp.errCode) {
                Log.d(TAG, "支付成功")
                val payResp = resp as PayResp
                if ("vipPay" == payResp.extData) {
                    Log.d(TAG, "VIP支付回调")
                    val jumpIntent = Intent(this, MainActivity::class.java)
                    jumpIntent.putExtra("EXTRA_PARAM_PAY_UI_CALLBACK", "vip_pay_callback")
                    // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
                    // stacking a new one, so the extra reaches it through onNewIntent.
                    jumpIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(jumpIntent)
                } else if ("rechargePay" == payResp.extData) {
                    Log.d(TAG, "充值支付回调")
                    val jumpIntent = Intent(this, MainActivity::class.java)
                    jumpIntent.putExtra("EXTRA_PARAM_PAY_UI_CALLBACK", "meidou_pay_callback")
                    jumpIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(jumpIntent)
                }
            } else if (BaseResp.ErrCode.ERR_COMM == resp.errCode) {
                Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
            }
        }
        finish()
    }

    override fun finish() {
        // Because onReq and onResp both end here, the animation removal applies to every exit.
        super.finish()
        overridePendingTransition(0, 0)  //去除activity切换动画
    }

    companion object {
        private const val TAG = "WXPayEntryActivity"
    }
}
