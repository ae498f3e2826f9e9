/*
 * Defines the host actions that JsInvoker forwards page requests to: the two payment calls, file
 * download and opening a URL.
 */
package com.renrivik.mrwa.webview

import org.json.JSONException

interface JsInvokeCallback {
    // 处理微信支付请求
    @Throws(JSONException::class)
    fun wxPay(params: String)

    // 处理支付宝支付请求
    fun zfbPay(params: String)

    // 下载文件
    fun downloadFile(fileUrl: String, filename: String)

    // 打开url
    fun openUrl(url: String)
}
