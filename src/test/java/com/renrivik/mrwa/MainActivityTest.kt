package com.renrivik.mrwa

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = controller.setup().get()
    private val view: WebView = activity.findViewById(R.id.webView)
    private val webView = shadowOf(view)

    @Test
    fun startsAndLoadsThePage() {
        assertEquals("file:///android_asset/dist/index.html", webView.lastLoadedUrl)
        assertNotNull(webView.getJavascriptInterface("mrwaapp"))
        assertTrue(view.settings.javaScriptEnabled)
        assertEquals("javascript:pageOnResume()", webView.lastEvaluatedJavascript)
    }
}
