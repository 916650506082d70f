/*
 * Checks under Robolectric how WebViewResultCollector handles emitted results: the WebView's
 * shadow keeps the last loadDataWithBaseURL arguments and ShadowLog keeps log entries, which each
 * test reads after emitting.
 */
package com.renlarix.videoplayer

import android.util.Log
import android.webkit.WebView
import com.renlarix.sdk.exception.FailureResult
import com.renlarix.sdk.exception.SuccessResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebViewResultCollectorTest {
    private val webView = WebView(RuntimeEnvironment.getApplication())
    /**
     * JUnit builds a new instance for each test, so each test starts with an unused WebView and
     * collector.
     */
    private val collector = WebViewResultCollector<String>(webView, "https://player.test/")

    @Test
    fun eachSuccessLoadsItsHtmlIntoTheWebView() {
        collector.emit(SuccessResult("<p>first</p>"))
        collector.emit(SuccessResult("<p>second</p>"))

        // The shadow keeps only the latest load, so seeing the second HTML shows the later success
        // replaced the first.
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://player.test/", loaded.baseUrl)
        assertEquals("<p>second</p>", loaded.data)
        assertEquals("text/html", loaded.mimeType)
        assertEquals("UTF-8", loaded.encoding)
        assertNull(loaded.historyUrl)
    }

    @Test
    fun nullSuccessLogsAnErrorAndFailureIsIgnored() {
        // Clearing first keeps earlier log entries out of the empty check and the single() call
        // below.
        ShadowLog.clear()
        collector.emit(FailureResult(IllegalStateException("no asset")))
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogs())

        collector.emit(SuccessResult(null))

        // Still null after both emits, so neither the failure nor the null success loaded
        // anything.
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
        val log = ShadowLog.getLogs().single()
        assertEquals(Log.ERROR, log.type)
        assertEquals("Can't render VideoPlayer, getSpecificAssetContentFlow returned null", log.msg)
    }
}
