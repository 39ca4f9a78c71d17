/*
 * Hosts the app's web page in a WebView and turns the page's requests into Android actions:
 * external links, phone dialing, mail, file picking and geolocation. AppWebViewClient and
 * AppWebChromeClient report back to this activity through the listener interfaces it implements.
 * WebView callbacks that wait on another screen or on a permission are kept in fields until the
 * matching activity or permission result arrives. The same applies to the phone URL. A list of
 * finished page URLs drives back navigation. Pressing back on the start page opens a confirm
 * dialog instead of leaving.
 */
package ru.zenledex

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.onesignal.OneSignal

import ru.zenledex.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity(), WebViewListener, WebChromeListener, CloseConfirmDialogListener {
    companion object {
        /**
         * Request codes let onRequestPermissionsResult and onActivityResult tell the location,
         * phone and file-chooser results apart.
         */
        private const val MY_PERMISSIONS_REQUEST_LOCATION = 934
        private const val MY_PERMISSIONS_CALL_PHONE = 935
        private const val FILE_CHOOSER_REQUEST_CODE = 1
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * The geolocation callback and origin are saved while a location permission request is
     * pending; onRequestPermissionsResult answers with them.
     */
    private var mGeoLocationCallback: GeolocationPermissions.Callback? = null
    private var mGeoLocationRequestOrigin: String? = null
    /**
     * The pending WebView upload callback must be answered once, with URIs or null, and is cleared
     * afterwards.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the URLs of successfully finished pages, oldest first; back navigation pops from its
     * end.
     */
    private var history: MutableList<String> = ArrayList()
    private val webViewClient = AppWebViewClient(this)
    /**
     * The tel URL is kept between onCallPhone and the permission result; it stays empty until the
     * first call request.
     */
    private var phoneUrl = ""

    /**
     * The splash view stays visible from here until onPageFinished hides it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.webview.setBackgroundColor(Color.TRANSPARENT)
        binding.webview.settings.javaScriptEnabled = true
        binding.webview.settings.useWideViewPort = true
        binding.webview.settings.builtInZoomControls = true
        binding.webview.settings.displayZoomControls = false
        binding.webview.settings.domStorageEnabled = true
        binding.webview.webViewClient = webViewClient
        binding.webview.webChromeClient = AppWebChromeClient(this)
        // open page
        webViewClient.openUrl(binding.webview, "https://shop.example/?src=app", null)
        // prompt push
        OneSignal.promptForPushNotifications()
    }

    override fun onPageStarted(url: String) {}

    /**
     * Runs after every load, including failed ones. Only a successful load updates history, but
     * the splash is hidden and the bar colours are set either way.
     */
    override fun onPageFinished(url: String, success: Boolean) {
        if (success) {
            // drop trailing entries equal to the finished url, then append it
            history = if (history.any()) {
                // Walks backwards to the last entry that differs from url. For example, with
                // history [A, B, B] and url B, previous() yields B, B, then A, whose nextIndex()
                // is 0. So take(1) gives [A], and adding B gives [A, B]. If every entry equals
                // url, index stays -1 and the list restarts empty.
                var index = -1
                val iterator = history.listIterator(history.size)
                while (iterator.hasPrevious()) {
                    if (iterator.previous() != url) {
                        index = iterator.nextIndex()
                        break
                    }
                }
                if (index > -1)
                    history.take(index + 1).toMutableList()
                else ArrayList()
            }
            else ArrayList()

            history.add(url)
        }
        binding.splash.visibility = View.GONE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black_gray)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.black_gray)
    }

    /**
     * Returns false only when no activity can handle the URL.
     */
    override fun showExternalUrl(url: String): Boolean {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            return false
        }
        return true
    }

    /**
     * Null URLs are ignored. The dial itself happens in onRequestPermissionsResult after the
     * CALL_PHONE prompt.
     */
    override fun onCallPhone(url: String?) {
        if (url == null) return
        phoneUrl = url
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), MY_PERMISSIONS_CALL_PHONE)
    }

    /**
     * Only the recipient is taken from the mailto URL; subject and body are sent empty, and the
     * user picks the mail app from a chooser.
     */
    override fun onMailTo(url: String?) {
        if (url == null) return
        val mailTo = MailTo.parse(url)
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
            "mailto", mailTo.to, null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
        startActivity(Intent.createChooser(emailIntent, "Send email..."))
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // An earlier unanswered upload is answered with null before the new callback replaces it.
        if (mUploadMessage != null) {
            mUploadMessage!!.onReceiveValue(null)
            mUploadMessage = null
        }
        mUploadMessage = filePathCallback
        // From Lollipop on, the page's own chooser parameters build the intent; older versions use
        // a generic openable-content request.
        val chooserIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            fileChooserParams?.createIntent()
        else Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "file/*"
        }
        try {
            startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            // If no activity can show the chooser, the stored callback is cleared and false is
            // returned to the WebView.
            mUploadMessage = null
            Toast.makeText(applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (null == mUploadMessage) return
            // Only the single URI in intent.data is passed on. A cancelled result or missing data
            // sends null.
            var result: Uri? = null
            if (intent != null && resultCode == RESULT_OK)
                result = intent.data
            if (result != null) {
                mUploadMessage?.onReceiveValue(arrayOf(result))
            } else {
                mUploadMessage?.onReceiveValue(null)
            }
            mUploadMessage = null
        }
    }

    /**
     * The old origin and callback are cleared first and stored again only when a request is
     * actually made, so the permission result answers the latest prompt.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        mGeoLocationRequestOrigin = null
        mGeoLocationCallback = null
        // If location is already granted, the callback is answered at once with allow true and
        // retain false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // When a rationale is due, the request waits until the user taps OK in this
                // dialog.
                AlertDialog.Builder(this)
                    .setMessage("Необходимо дать права на определение местоположения")
                    .setNeutralButton(android.R.string.ok) { _, _ ->
                        mGeoLocationRequestOrigin = origin
                        mGeoLocationCallback = callback
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_LOCATION)
                    }.show()
            } else {
                // No explanation needed, we can request the permission.
                mGeoLocationRequestOrigin = origin
                mGeoLocationCallback = callback
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_LOCATION)
            }
        } else callback?.invoke(origin, true, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                // Only the first grant result is checked, since one permission was requested; an
                // empty array counts as denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, true, false)
                } else {
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, false, false)
                }
            }
            MY_PERMISSIONS_CALL_PHONE -> {
                // ACTION_DIAL needs no permission, so the dialer opens whether or not it was granted.
                if (phoneUrl.isNotEmpty()) callPhone(phoneUrl)
            }
        }
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call.
     */
    fun callPhone(telUrl: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(telUrl)))
    }

    /**
     * On the start page, back asks for confirmation. Elsewhere, the current URL is popped and the
     * previous one reloaded. With one entry or none, the default back behaviour runs.
     */
    override fun onBackPressed() {
        if (binding.webview.url == "https://shop.example/?src=app") {
            CloseConfirmFragment.create().show(supportFragmentManager, "CloseConfirmFragment")
            return
        }
        if (history.size > 1) {
            // For example, [A, B] becomes [A] and A is reloaded. When it finishes, onPageFinished
            // drops the trailing A and appends it again, so the list stays [A].
            history = history.dropLast(1).toMutableList()
            webViewClient.openUrl(binding.webview, history.last())
        } else super.onBackPressed()
    }

    override fun onClose() {
        // Finishes the activity and removes its task from the recent-apps list.
        finishAndRemoveTask()
    }

    /**
     * Cancelling the close dialog leaves the page as it is.
     */
    override fun onCancel() {}

    /**
     * Dismissing the close dialog also leaves the page as it is.
     */
    override fun onDismiss() {}
}
