/*
 * Page-load events and external, phone and mail link actions reported by the WebView client.
 */
package ru.zenledex

interface WebViewListener {
    fun onPageStarted(url: String)
    fun onPageFinished(url: String, success: Boolean)
    fun showExternalUrl(url: String): Boolean
    fun onCallPhone(url: String?)
    fun onMailTo(url: String?)
}
