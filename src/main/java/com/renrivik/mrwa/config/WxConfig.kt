/*
 * Holds the WeChat app ID as a compile-time string constant.
 */
package com.renrivik.mrwa.config

object WxConfig {
    const val WX_ID: String = "YOUR_WX_APP_ID";
}
