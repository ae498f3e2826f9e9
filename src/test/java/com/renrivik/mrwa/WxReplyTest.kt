/*
 * Checks how the two WeChat entry activities react to a reply. The pay entry forwards a successful
 * payment to MainActivity with a callback name chosen by extData and shows a toast on failure. The
 * login entry forwards a non-blank auth code, and other reply types are shown as text in a toast
 * or the log. Each case uses reply(), which only creates a fresh activity and then calls onResp,
 * and then inspects the started intent, the finishing state, the toast and the log.
 */
package com.renrivik.mrwa

import android.app.Activity
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WxReplyTest {

    /** Builds the activity that WeChat starts and hands it the reply. */
    private fun <T> reply(type: Class<T>, resp: BaseResp): T where T : Activity, T : IWXAPIEventHandler =
        Robolectric.buildActivity(type).create().get().also { it.onResp(resp) }

    /** WeChat starts <package>.wxapi.<name>: the manifest must resolve it. */
    private fun assertDeclared(activity: Activity, name: String) =
        assertNotNull(activity.packageManager.resolveActivity(Intent().setClassName(activity, "com.renrivik.mrwa.wxapi.$name"), 0))

    private fun pay(errCode: Int, extData: String?) = PayResp().also { it.errCode = errCode; it.extData = extData }

    @Test
    fun payResultReturnsToMainActivity() {
        // extData "vipPay" maps to "vip_pay_callback", and "rechargePay" below maps to
        // "meidou_pay_callback".
        val vip = reply(WXPayEntryActivity::class.java, pay(BaseResp.ErrCode.ERR_OK, "vipPay"))
        val started = shadowOf(vip).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("vip_pay_callback", started.getStringExtra("EXTRA_PARAM_PAY_UI_CALLBACK"))
        // Comparing the whole flags value requires REORDER_TO_FRONT and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.flags)
        assertTrue(vip.isFinishing)
        assertDeclared(vip, "WXPayEntryActivity")

        val recharge = reply(WXPayEntryActivity::class.java, pay(BaseResp.ErrCode.ERR_OK, "rechargePay"))
        assertEquals("meidou_pay_callback", shadowOf(recharge).nextStartedActivity.getStringExtra("EXTRA_PARAM_PAY_UI_CALLBACK"))

        // A failed payment shows a toast and starts nothing, but the activity still finishes.
        val failed = reply(WXPayEntryActivity::class.java, pay(BaseResp.ErrCode.ERR_COMM, "vipPay"))
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(failed).nextStartedActivity)
        assertTrue(failed.isFinishing)
    }

    @Test
    fun loginCodeReachesMainActivity() {
        val login = reply(WXEntryActivity::class.java, SendAuth.Resp().also { it.code = "c0de" })
        val started = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("c0de", started.getStringExtra("EXTRA_PARAM_WX_AUTH_CODE"))
        assertTrue(login.isFinishing)
        assertDeclared(login, "WXEntryActivity")

        // A code of a single space counts as blank, so nothing is started.
        val blank = reply(WXEntryActivity::class.java, SendAuth.Resp().also { it.code = " " })
        assertNull(shadowOf(blank).nextStartedActivity)
    }

    @Test
    fun otherRepliesShowTheirFieldsAndErrCodeString() {
        val subscribe = SubscribeMessage.Resp().also {
            it.openId = "o1"; it.templateID = "t1"; it.scene = 7; it.action = "confirm"; it.reserved = "r1"
        }
        val miniProgram = WXLaunchMiniProgram.Resp().also { it.errCode = BaseResp.ErrCode.ERR_USER_CANCEL; it.openId = "o2"; it.extMsg = "m2" }
        val businessView = WXOpenBusinessView.Resp().also { it.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED; it.businessType = "b3"; it.extMsg = "m3" }
        val businessWebview = WXOpenBusinessWebview.Resp().also { it.errCode = BaseResp.ErrCode.ERR_UNSUPPORT; it.businessType = 4; it.resultInfo = "i4" }
        val unknown = SendAuth.Resp().also { it.errCode = BaseResp.ErrCode.ERR_COMM }
        // Each reply is paired with fragments that must appear. Fields are joined by newlines in
        // the listed order, and the errCode text comes last. For the webview reply, ERR_UNSUPPORT
        // also appears as ret=-5. The two business view fields are checked separately, so their
        // order and separator are not. The SendAuth reply has no code, so only its error text is
        // checked.
        val expected = listOf(
            subscribe to listOf("openid=o1\ntemplate_id=t1\nscene=7\naction=confirm\nreserved=r1", "操作成功"),
            miniProgram to listOf("openid=o2\nextMsg=m2", "用户取消"),
            businessView to listOf("extMsg=m3", "businessType=b3", "授权被拒绝"),
            businessWebview to listOf("businessType=4\nresultInfo=i4\nret=-5", "不支持的操作"),
            unknown to listOf("未知错误"),
        )
        for ((resp, texts) in expected) {
            // Clearing the log and toast keeps an earlier reply's text from satisfying this
            // reply's checks.
            ShadowLog.clear()
            ShadowToast.reset()
            reply(WXEntryActivity::class.java, resp)
            // Joining the toast and the log lets a fragment pass wherever it is shown; a missing
            // toast counts as empty text.
            val shown = (ShadowToast.getTextOfLatestToast() ?: "") + ShadowLog.getLogsForTag("WXEntryActivity").joinToString { it.msg }
            // The failure message names the missing fragment and everything that was shown.
            texts.forEach { assertTrue("$it in $shown", shown.contains(it)) }
        }
    }
}
