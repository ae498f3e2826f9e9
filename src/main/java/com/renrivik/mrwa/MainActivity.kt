/*
 * Hosts a WebView that loads a bundled page and exposes a native bridge to it, named "mrwaapp",
 * through a JsInvoker that is given this activity as its JsInvokeCallback. The page can ask this
 * activity for WeChat pay, Alipay, file download and URL opening. Alipay runs on a worker thread
 * and posts its result map to a main-looper handler, which calls the page's zfbPayCallback. WeChat
 * pay only sends the request; WXPayEntryActivity later brings this activity to the front with an
 * extra that onNewIntent reads. The WeChat API is registered in onCreate after the WebView is set
 * up, and wxPay needs that to have run.
 */
package com.renrivik.mrwa

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.alipay.sdk.app.PayTask
import com.renrivik.mrwa.config.WxConfig
import com.renrivik.mrwa.webview.CustomWebChromeClient
import com.renrivik.mrwa.webview.CustomWebViewClient
import com.renrivik.mrwa.webview.JsInvokeCallback
import com.renrivik.mrwa.webview.JsInvoker
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONObject

class MainActivity : AppCompatActivity(), JsInvokeCallback {

    private val tag = "MainActivity"
    /**
     * Message code that marks Alipay results sent to mHandle; handleMessage ignores any other what
     * value.
     */
    private val SDK_PAY_FLAG = 1

    private lateinit var webView: WebView
    private var iwxapi: IWXAPI? = null
    /**
     * Bound to the main looper because zfbPay posts from a worker thread, and the WebView may only
     * be touched on the UI thread.
     */
    private val mHandle = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            Log.d(tag, "**********************************************************")
            if (SDK_PAY_FLAG == msg.what) {
                @Suppress("UNCHECKED_CAST")
                val payResult = msg.obj as Map<String, String>
                // Both keys are read with !!, so a result map missing either key throws here, on
                // the main thread, and the page callback is not made.
                val resultStatus = payResult["resultStatus"]!!
                val result = payResult["result"]!!
                Log.d(tag, "result: status=" + resultStatus)
                Log.d(tag, "result: info=" + result)
                // 参数以JS字符串字面量形式传入，避免结果中的引号破坏脚本
                val callBackString = "javascript:zfbPayCallback(${JSONObject.quote(resultStatus)}, ${JSONObject.quote(result)})"
                webView.evaluateJavascript(callBackString) { value -> Log.i(tag, "js callback") }
            }
            Log.d(tag, "**********************************************************")
        }
    }

    /**
     * Creates and registers the WeChat API once; later calls see a non-null iwxapi and do nothing.
     */
    private fun regToWx() {
        if (null == iwxapi) {
            iwxapi = WXAPIFactory.createWXAPI(this@MainActivity, WxConfig.WX_ID, true)
            iwxapi?.registerApp(WxConfig.WX_ID)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // With edge-to-edge on, the root view pads itself by the system bar sizes so page content
        // is not drawn under the status or navigation bar. The insets are returned unconsumed, so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // The WebView is configured before loadUrl so the bridge and settings are already in place
        // for the first page load.
        webView = findViewById(R.id.webView)
        setupWebView(webView)
        webView.loadUrl("file:///android_asset/dist/index.html")
        regToWx()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first resume right after onCreate,
        // and the returned value is only logged as an event.
        webView.evaluateJavascript("javascript:pageOnResume()") { value -> Log.i(tag, "js callback") }
    }

    /**
     * Reached when WXPayEntryActivity reorders this activity to the front with
     * EXTRA_PARAM_PAY_UI_CALLBACK. A missing or blank extra skips the branch, and getIntent is not
     * replaced here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val payUiCallback = intent?.getStringExtra("EXTRA_PARAM_PAY_UI_CALLBACK")
        Log.d(tag, "payUiCallback - " + payUiCallback)
        if (!payUiCallback.isNullOrBlank()) {
            Log.d(tag, "onNewIntent1111111111111111111111111")
        }
    }


    /**
     * 配置WebView
     * @param webView 被设置的WebView
     */
    fun setupWebView(webView: WebView) {
        // The bridge object is reachable from page scripts as window.mrwaapp.
        webView.webViewClient = CustomWebViewClient()
        webView.webChromeClient = CustomWebChromeClient()
        webView.addJavascriptInterface(JsInvoker(this), "mrwaapp")
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // File access stays on for the asset page, while scripts in file URLs are kept from
        // reading other file URLs or other origins.
        webSettings.allowFileAccess = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowContentAccess = true
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.blockNetworkImage = false
        webSettings.blockNetworkLoads = false
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webSettings.loadWithOverviewMode = true

        // 设置Web视图缓存模式为不使用缓存
        // 这意味着WebView始终从网络加载资源
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // 设置Web视图是否可以打开多个窗口
        // 如果为true，则允许多个窗口；如果为false，则禁止多个窗口
        webSettings.setSupportMultipleWindows(true)

        // 设置Web视图的数据库存储是否可用
        // 如果为true，则启用数据库存储；如果为false，则禁用数据库存储
        webSettings.databaseEnabled = true

        // 设置Web视图的DOM存储是否可用
        // 如果为true，则启用DOM存储；如果为false，则禁用DOM存储
        webSettings.domStorageEnabled = true
    }

    /**
     * Reads the order fields from a JSON string supplied by the page. getString throws
     * JSONException for any missing key, so nothing is sent unless all seven keys are present.
     */
    override fun wxPay(params: String) {
        if (iwxapi == null) {
            Toast.makeText(this, "初始化微信api失败", Toast.LENGTH_SHORT).show()
            return
        }

        val payParamsObj = JSONObject(params)
        val payReq = PayReq()
        payReq.appId = payParamsObj.getString("appId")
        payReq.partnerId = payParamsObj.getString("partnerId")
        payReq.prepayId = payParamsObj.getString("prepayId")
        payReq.nonceStr = payParamsObj.getString("nonceStr")
        payReq.timeStamp = payParamsObj.getString("timeStamp")
        // The JSON key is "packageVal", not the field name packageValue.
        payReq.packageValue = payParamsObj.getString("packageVal")
        payReq.sign = payParamsObj.getString("sign")
        // WXPayEntryActivity matches this tag to choose which page callback MainActivity receives
        // after a successful payment.
        payReq.extData = "vipPay"
        // The boolean only says whether the request reached WeChat; the payment outcome arrives
        // later in WXPayEntryActivity.onResp.
        val result = iwxapi!!.sendReq(payReq)
        Log.d(tag, "send_result - " + result)
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread, and its result map goes
     * back to the UI thread through mHandle.
     */
    override fun zfbPay(params: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(this)
            val result = alipay.payV2(params, true)
            Log.d(tag, "pay result:" + result)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandle.sendMessage(msg)
        }
        // 在子线程中调用支付
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * filename is only logged; the download itself is left to whichever app handles a browsable
     * ACTION_VIEW of the URL, and startActivity throws ActivityNotFoundException if no app does.
     */
    override fun downloadFile(fileUrl: String, filename: String) {
        Log.d(tag, "downloadFile")
        Log.d(tag, "fileUrl=$fileUrl, filename=$filename")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)

        // 设置要下载的文件的URL
        intent.data = Uri.parse(fileUrl)

        // 启动活动以开始下载
        startActivity(intent)
    }

    /**
     * Opens the URL in an external handler rather than in the WebView, with the same
     * ActivityNotFoundException case as downloadFile.
     */
    override fun openUrl(url: String) {
        val uri = Uri.parse(url)

        // 创建一个有ACTION_VIEW的Intent
        val intent = Intent(Intent.ACTION_VIEW, uri)

        // 启动Activity以打开URL
        startActivity(intent)
    }

}
