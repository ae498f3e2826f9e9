/*
 * Declares a WebViewClient subclass with no overrides, so default page handling applies.
 */
package com.renrivik.mrwa.webview

import android.webkit.WebViewClient

private const val tag = "CustomWebViewClient"

class CustomWebViewClient : WebViewClient()
