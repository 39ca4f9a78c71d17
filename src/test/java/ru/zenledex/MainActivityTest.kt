/*
 * Drives MainActivity under Robolectric by calling its WebView and chrome clients directly, then
 * checks the started intents, permission requests, dialogs and toasts through shadows. Each test
 * builds a fresh activity in its field initializers, so no state carries from one test to the
 * next. The helpers act for the system: visit replays a page load's callback order,
 * answerPermission feeds a result back to the last permission request, and tapDialogButton flushes
 * the main looper around a click so that the dialog exists and its answer is delivered.
 */
package ru.zenledex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Covers the deprecated onReceivedError, shouldOverrideUrlLoading, onBackPressed and
 * getParcelableExtra calls.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val shop = "https://shop.example/?src=app"
    /**
     * setup() takes the activity through create, start and resume, so the start page has already
     * been requested before any test runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView: WebView = activity.findViewById(R.id.webview)!!
    /**
     * The tests invoke these installed clients themselves, in the order a real WebView would.
     */
    private val client = webView.webViewClient
    private val chrome = webView.webChromeClient!!

    /** Loads a page as the WebView would, telling its client. */
    private fun visit(url: String, fails: Boolean = false) {
        webView.loadUrl(url)
        client.onPageStarted(webView, url, null)
        // The error arrives between start and finish, as it does for a real failed load, so
        // onPageFinished reports the load as failed.
        if (fails) client.onReceivedError(webView, -2, "host lookup", url)
        client.onPageFinished(webView, url)
    }

    /** Answers the last permission request as Android would. */
    private fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Drops the intents queued so far, so the next started activity read afterward is the one
        // this answer caused.
        shadowOf(activity).clearNextStartedActivities()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Holds one result only, since every request in these tests asks for a single permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    /** Taps a button of the dialog shown last, as a person would. */
    private fun tapDialogButton(which: Int) {
        // Idling first lets the DialogFragment's pending transaction show its dialog; idling after
        // the click lets the button callbacks run.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensShopWithScriptsAndStorage() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The activity opens exactly this address at start, so changing the start URL means
        // changing shop too.
        assertEquals(shop, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun finishedPagesHideSplashAndFillHistoryButFailedOnesDoNot() {
        // The expected history after these loads is a, b: failed loads and the repeated b are not
        // recorded. Back treats the last recorded page, b, as current and loads a. The splash
        // hides even after the first load fails.
        visit("https://shop.example/a", fails = true)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash)!!.visibility)
        visit("https://shop.example/a")
        visit("https://shop.example/b")
        visit("https://shop.example/b")
        visit("https://shop.example/c", fails = true)
        activity.onBackPressed()
        assertEquals("https://shop.example/a", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backOnStartPageAsksBeforeClosing() {
        // With no history yet, back shows the close prompt instead of navigating.
        activity.onBackPressed()
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        tapDialogButton(AlertDialog.BUTTON_POSITIVE)
        // Only the positive button finishes the activity; the negative one leaves it running.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun phoneLinkDialsWhetherOrNotCallPermissionIsGranted() {
        // True keeps the WebView from navigating, and the activity first asks for CALL_PHONE.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+70001112233"))
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Denial and grant must both lead to ACTION_DIAL with the same number, so the link works
        // either way.
        for (granted in listOf(false, true)) {
            answerPermission(granted)
            val dial = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals(Uri.parse("tel:+70001112233"), dial.data)
        }
    }

    @Test
    fun mailLinkOpensChooserForThatRecipient() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:shop@example.com?subject=Hi"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The wrapped intent's data holds the recipient alone, without the subject query.
        assertEquals("shop@example.com", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.schemeSpecificPart)
    }

    @Test
    fun webLinksStayAndOtherSchemesGoToApps() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example/b"))
        // A web link starts no activity; the WebView loads it.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("market://details?id=x"), view.data)
        // From here Robolectric refuses intents that no activity resolves, so the same link finds
        // no app and comes back unhandled.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(webView, "market://details?id=x"))
    }

    @Test
    fun fileChooserAnswersPageWithPickedFileOrNull() {
        // FileChooserParams is abstract, so every member is filled; createIntent supplies the
        // picker intent.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        val picked = Uri.parse("content://files/1")
        // The first round returns a picked file with RESULT_OK and the second cancels with no
        // data, so the page must receive [picked] and then null.
        for (result in listOf(Intent().setData(picked), null)) {
            assertTrue(chrome.onShowFileChooser(webView, callback, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(chooser.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertEquals(listOf(listOf(picked), null), answers)

        // Once unresolvable intents are refused, the picker cannot start: onShowFileChooser
        // returns false and a toast says so.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(webView, callback, params))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun geolocationIsAnsweredByTheLocationPermission() {
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) }
        chrome.onGeolocationPermissionsShowPrompt("https://shop.example", callback)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Both results go to the same request, and the callback hears each one: false, then true.
        // The later prompt is answered true with no permission result fed in, because the
        // permission is already granted.
        answerPermission(false)
        answerPermission(true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://shop.example", callback)
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun geolocationExplainsBeforeAskingWhenAndroidWantsIt() {
        // Makes Android want a rationale, so the activity explains first and requests nothing
        // until the neutral button is tapped.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        chrome.onGeolocationPermissionsShowPrompt("https://shop.example") { _, _, _ -> }
        assertNull(shadowOf(activity).lastRequestedPermission)
        tapDialogButton(AlertDialog.BUTTON_NEUTRAL)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
