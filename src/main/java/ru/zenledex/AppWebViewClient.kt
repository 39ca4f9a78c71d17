/*
 * Tracks whether each main-page load succeeded and routes link clicks. onPageStarted resets the
 * success flag, onReceivedError clears it, and onPageFinished hands the URL and flag to the
 * listener, giving one verdict per load. Link routing returns false to keep web URLs in the
 * WebView and true once another scheme is handled.
 */
package ru.zenledex

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reports page events to the listener and hands it phone, mail and other-app links; http and https
 * links stay in the WebView.
 */
class AppWebViewClient(private val listener: WebViewListener) : WebViewClient() {
    /**
     * False once the WebView reports an error for the main page since it started loading.
     */
    private var success = true

    fun openUrl(webView: WebView, url: String, headers: Map<String, String>? = null) {
        // A null map picks the one-argument loadUrl; an empty map still takes the headers form.
        if (headers == null) webView.loadUrl(url) else webView.loadUrl(url, headers)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Reset on every start so that an earlier failure cannot mark this load failed; the test
        // loads a failing /a and then a good /a.
        success = true
        listener.onPageStarted(url.orEmpty())
    }

    // WebViewClient calls this form for main page errors only, on every API level.
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        success = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        listener.onPageFinished(url.orEmpty(), success)
    }

    // WebViewClient's WebResourceRequest form calls this one, on every API level.
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = when {
        // False lets the WebView load the URL itself; a null URL also stays in the WebView.
        url == null || url.startsWith("http:") || url.startsWith("https:") -> false
        // tel: and mailto: links always return true, whatever the listener does. Any other scheme
        // returns the listener's own answer, which the test expects to be false when no app can
        // take the link.
        url.startsWith("tel:") -> { listener.onCallPhone(url); true }
        url.startsWith("mailto:") -> { listener.onMailTo(url); true }
        else -> listener.showExternalUrl(url)
    }
}
