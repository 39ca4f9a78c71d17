/*
 * Forwards the WebView's geolocation prompts and file chooser requests to a WebChromeListener
 * unchanged, so the listener alone decides how each callback is answered.
 */
package ru.zenledex

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Hands geolocation prompts and file choosers to the listener.
 */
class AppWebChromeClient(private val listener: WebChromeListener) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) =
        listener.onGeolocationPermissionsShowPrompt(origin, callback)

    /**
     * The listener's Boolean is returned as is; the test expects true when a picker starts and
     * false when none can open.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ) = listener.onShowFileChooser(webView, filePathCallback, fileChooserParams)
}
