// Stand-in for OneSignal's push SDK, which Maven Central does not serve: only the member that the app
// calls, logging that the prompt was asked instead of asking a push service.
package com.onesignal

import android.util.Log

object OneSignal {
    /**
     * This stub only logs, while OneSignal shows a notification permission prompt.
     */
    fun promptForPushNotifications() {
        Log.i("OneSignal", "push notification prompt asked")
    }
}
