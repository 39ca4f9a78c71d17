/*
 * Inflates the main layout and looks up its WebView and splash view once. If either id is missing,
 * it fails at once with a NullPointerException.
 */
package ru.zenledex.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

import ru.zenledex.R

/**
 * View binding of layout/activity_main.xml, written by hand since no Android Gradle plugin makes it.
 */
class ActivityMainBinding private constructor(val root: FrameLayout) {
    val webview: WebView = root.findViewById(R.id.webview)!!
    val splash: View = root.findViewById(R.id.splash)!!

    companion object {
        /**
         * Inflated with no parent, so the caller must set root as its content view; a root that is
         * not a FrameLayout makes the cast throw.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
