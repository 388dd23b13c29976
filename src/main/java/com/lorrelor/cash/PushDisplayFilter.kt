/*
 * Suppresses OneSignal notifications at receipt, checking AppConfig's push flag through a fresh
 * AppConfig built from the event's context each time.
 */
package com.lorrelor.cash

import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension

/**
 * Keeps incoming notifications from being displayed while push is disabled
 * in [AppConfig].
 */
class PushDisplayFilter : INotificationServiceExtension {
    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        val config = AppConfig(event.context)
        if (!config.pushEnabled) {
            // Suppression happens only here; when push is enabled the event is left untouched and
            // displays normally.
            event.preventDefault()
        }
    }
}
