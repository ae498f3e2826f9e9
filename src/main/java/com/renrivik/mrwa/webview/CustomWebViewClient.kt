package com.renrivik.mrwa.webview

private const val tag = "CustomWebViewClient"
