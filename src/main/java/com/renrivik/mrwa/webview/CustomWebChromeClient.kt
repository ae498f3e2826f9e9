/*
 * Declares a WebChromeClient subclass with no overrides, so default behavior applies.
 */
package com.renrivik.mrwa.webview

import android.webkit.WebChromeClient

private const val tag = "CustomWebChromeClient"

class CustomWebChromeClient : WebChromeClient()
