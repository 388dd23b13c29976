/*
 * Initializes the push SDK with a stored app id, keeps the SDK's user and opt-in state in line
 * with login and settings, and records where a tapped notification should lead. The fields
 * `appId`, `identity` and `subscriptionEnabled` cache what was last sent to the SDK, so repeat
 * calls do nothing. A null value forces the next sync to call the SDK again. `identify` and
 * `syncPushPreference` return early until `configure` has accepted an id. Clicks are posted to the
 * main thread, where they set a pending destination and call `onPush`. `consumeDestination` then
 * reads that destination once.
 */
package com.lorrelor.cash

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationWillDisplayEvent
import java.util.UUID

/**
 * Native push SDK owner. The app-owned preference and the system notification
 * permission together decide whether the push subscription is opted in or out.
 */
class PhoneCashApplication : Application(), INotificationClickListener, INotificationLifecycleListener {
    /**
     * Called on the main thread after a notification click or a foreground display.
     */
    var onPush: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    private var appId = ""
    private var identity: String? = null
    /**
     * Null means the SDK opt state is unknown, so the next sync always calls the SDK.
     */
    private var subscriptionEnabled: Boolean? = null
    private var pendingDestination: String? = null

    override fun onCreate() {
        super.onCreate()
        val config = AppConfig(this)
        configure(config.pushAppId)
        // Marks a logged-out start as already anonymous, so a later `identify("")` triggers no SDK
        // logout.
        if (!config.isLoggedIn) identity = ""
    }

    fun configure(id: String) {
        if (appId == id) return
        // When switching away from an accepted id, the old user is logged out, the listeners are
        // removed and the subscription is opted out before the state is reset.
        if (appId.isNotEmpty()) {
            identify("")
            OneSignal.Notifications.removeClickListener(this)
            OneSignal.Notifications.removeForegroundLifecycleListener(this)
            OneSignal.User.pushSubscription.optOut()
        }
        appId = ""
        identity = null
        subscriptionEnabled = null
        val config = AppConfig(this)
        // The stored id is cleared before validation, so a rejected id leaves nothing persisted.
        config.pushAppId = ""
        // Only an app id in canonical lowercase UUID form is accepted
        val normalized = runCatching { UUID.fromString(id).toString() }.getOrNull()
        // A short form such as "1-2-3-4-5" parses, but it prints back zero-padded and does not
        // match, so it is rejected.
        if (normalized != id.lowercase()) return
        OneSignal.initWithContext(this, id)
        OneSignal.Notifications.addClickListener(this)
        OneSignal.Notifications.addForegroundLifecycleListener(this)

        appId = id
        config.pushAppId = id
        syncPushPreference()
    }

    val pushState: PushState
        get() = PushState.resolve(
            preference = AppConfig(this).pushEnabled,
            permitted = NotificationManagerCompat.from(this).areNotificationsEnabled()
        )

    fun syncPushPreference() {
        val enabled = pushState == PushState.ENABLED
        // Any state other than enabled drops a destination that has not yet been consumed.
        if (!enabled) pendingDestination = null
        // Skipped before configuration, or when the SDK already has the wanted opt state.
        if (appId.isEmpty() || subscriptionEnabled == enabled) return
        if (enabled) {
            OneSignal.User.pushSubscription.optIn()
        } else {
            OneSignal.User.pushSubscription.optOut()
            OneSignal.Notifications.clearAllNotifications()
        }
        subscriptionEnabled = enabled
    }

    fun identify(pushId: String) {
        if (appId.isEmpty() || identity == pushId) return
        if (pushId.isEmpty()) {
            OneSignal.logout()
            OneSignal.Notifications.clearAllNotifications()
        } else {
            OneSignal.login(pushId)
        }
        identity = pushId
        // Reset after a user switch so the sync reapplies the opt state to the new user.
        subscriptionEnabled = null
        syncPushPreference()
    }

    /**
     * Returns and clears in one step, so each destination is handled at most once.
     */
    fun consumeDestination(): String? = pendingDestination.also { pendingDestination = null }

    override fun onClick(event: INotificationClickEvent) {
        val data = event.notification.additionalData
        val destination = data?.optString("type")
        main.post {
            // The preference is checked when the posted task runs; if it is off, the click is
            // ignored and `onPush` does not fire.
            if (AppConfig(this).pushEnabled) {
                // Every type other than "update", including a missing one, routes to the inbox.
                pendingDestination = if (destination == "update") {
                    "update"
                } else {
                    "inbox"
                }
                onPush?.invoke()
            }
        }
    }

    override fun onWillDisplay(event: INotificationWillDisplayEvent) {
        // Suppress display when push is disabled in the app's own settings
        if (!AppConfig(this).pushEnabled) {
            // Stops the SDK from showing the notification, and `onPush` is not called.
            event.preventDefault()
            return
        }
        main.post { onPush?.invoke() }
    }
}
