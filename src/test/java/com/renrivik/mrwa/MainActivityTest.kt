/*
 * Drives MainActivity under Robolectric and checks its WebView and JavaScript bridge: the page it
 * loads, its security settings, and the intents, log lines and page callbacks each bridge call
 * produces. JUnit builds a new instance per test, so every test gets its own set-up activity, its
 * WebView shadow and the object registered as mrwaapp.
 */
package com.renrivik.mrwa

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.renrivik.mrwa.webview.JsInvoker
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * setup() runs the activity through create, start and resume, so the page has loaded and the
     * resume script has run before any test reads the shadow.
     */
    private val activity = controller.setup().get()
    private val view: WebView = activity.findViewById(R.id.webView)
    private val webView = shadowOf(view)
    /**
     * The cast fails at construction, breaking every test, if the object registered as mrwaapp is
     * not a JsInvoker.
     */
    private val bridge = webView.getJavascriptInterface("mrwaapp") as JsInvoker

    @Test
    fun startsAndLoadsThePage() {
        assertEquals("file:///android_asset/dist/index.html", webView.lastLoadedUrl)
        assertNotNull(webView.getJavascriptInterface("mrwaapp"))
        assertTrue(view.settings.javaScriptEnabled)
        assertFalse(view.settings.allowFileAccessFromFileURLs)
        assertFalse(view.settings.allowUniversalAccessFromFileURLs)
        // Resume comes after the page load, so the resume hook is the last script evaluated.
        assertEquals("javascript:pageOnResume()", webView.lastEvaluatedJavascript)
    }

    @Test
    fun wxPayHandsThePayReqToWeChat() {
        bridge.invokeWxPay("""{"appId":"a","partnerId":"p","prepayId":"w1","nonceStr":"n","timeStamp":"1","packageVal":"Sign=WXPay","sign":"s"}""")
        // The call is judged only by its log line, which here records a false send result.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "send_result - false" })
        // Without prepayId and the other fields, the bridge throws JSONException instead of
        // sending.
        assertThrows(JSONException::class.java) { bridge.invokeWxPay("""{"appId":"a","partnerId":"p"}""") }
    }

    @Test
    fun zfbPayCallsThePageBackOnTheMainThread() {
        bridge.invokeZfbPay("app_id=1&biz_content={}")
        // The callback can arrive late, so the loop polls for up to 10 seconds and idles the main
        // looper each pass so that anything posted to it runs.
        val deadline = System.currentTimeMillis() + 10_000
        while (!webView.lastEvaluatedJavascript.startsWith("javascript:zfbPayCallback") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val logs = ShadowLog.getLogsForTag("MainActivity").map { it.msg }
        // single() fails if the line is missing or logged twice; status and info are taken from
        // the log, so the test checks only that they reach the page quoted and in order.
        val status = logs.single { it.startsWith("result: status=") }.removePrefix("result: status=")
        val info = logs.single { it.startsWith("result: info=") }.removePrefix("result: info=")
        assertEquals("javascript:zfbPayCallback(\"$status\", \"$info\")", webView.lastEvaluatedJavascript)
    }

    @Test
    fun downloadFileStartsABrowsableViewIntent() {
        bridge.invokeDownloadFile("https://example.com/a.pdf", "a.pdf")
        // nextStartedActivity is null if nothing was started, so the next line would then fail
        // with a null dereference.
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertTrue(download.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(Uri.parse("https://example.com/a.pdf"), download.data)
    }

    @Test
    fun openUrlStartsAViewIntent() {
        bridge.openUrl("https://example.com/")
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse("https://example.com/"), open.data)
    }
}
