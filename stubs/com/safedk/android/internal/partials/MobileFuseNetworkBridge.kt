// Stand-in for the SafeDK bridge that the app's build tool inserts around WebView calls, which no
// registry serves: it hands each call on to the WebView itself.
package com.safedk.android.internal.partials

import android.webkit.WebView

object MobileFuseNetworkBridge {
    fun webviewLoadDataWithBaseURL(
        webView: WebView,
        baseUrl: String?,
        data: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }
}
