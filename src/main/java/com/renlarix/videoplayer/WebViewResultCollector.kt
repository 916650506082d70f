/*
 * Renders successful string results from a flow as UTF-8 HTML in the WebView, resolved against the
 * optional base URL. A null payload is logged as an error on the WebView, and results that are not
 * SuccessResult are ignored.
 */
package com.renlarix.videoplayer

import android.webkit.WebView
import com.renlarix.sdk.logError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.rx.FlowCollector
import com.safedk.android.internal.partials.MobileFuseNetworkBridge

class WebViewResultCollector<T>(
    private val webView: WebView,
    private val webviewBaseUrl: String?
) : FlowCollector {
    override fun emit(result: Either) {
        if (result is SuccessResult) {
            // The cast requires a successful value to be a String or null; any other type throws
            // ClassCastException here.
            val data = result.value as String?
            if (data != null) {
                MobileFuseNetworkBridge.webviewLoadDataWithBaseURL(
                    webView, webviewBaseUrl, data, "text/html", "UTF-8", null
                )
            } else {
                webView.logError(
                    "Can't render VideoPlayer, getSpecificAssetContentFlow returned null"
                )
            }
        }
    }
}
