/*
 * Exposes methods that page JavaScript can call through a WebView interface object; each one logs
 * its arguments and passes them unchanged to the JsInvokeCallback given at construction.
 */
package com.renrivik.mrwa.webview

import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONException

private const val tag = "JsInvoker"

/**
 * 调用宿主接口
 */
class JsInvoker(
    private val jsInvokeCallback: JsInvokeCallback
) {

    /**
     * WebView runs these methods on a background thread, not the main thread, so callback code
     * must switch threads before touching views.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun invokeWxPay(params: String) {
        Log.d(tag, "invokeWxPay params: $params")
        // 处理微信支付请求
        jsInvokeCallback.wxPay(params)
    }

    @JavascriptInterface
    fun invokeZfbPay(params: String) {
        Log.d(tag, "invokeZfbPay params: $params")
        // 处理支付宝支付请求
        jsInvokeCallback.zfbPay(params)
    }

    @JavascriptInterface
    fun invokeDownloadFile(fileUrl: String, filename: String) {
        Log.d(tag, "downloadFile fileUrl=$fileUrl, filename=$filename")
        jsInvokeCallback.downloadFile(fileUrl, filename)
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        Log.d(tag, "openUrl url=$url")
        jsInvokeCallback.openUrl(url)
    }
}
