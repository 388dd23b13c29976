/*
 * Feeds OneSignal notification events to the app without the SDK, using interface proxies built by
 * fake. A tapped push is routed by the type in its additional data: update opens the update screen
 * even when tapped before launch, and other types open the inbox. PushDisplayFilter calls
 * preventDefault on a received push only when pushes are disabled in AppConfig.
 */
package com.lorrelor.cash

import android.os.Looper
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationReceivedEvent
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PhoneCashApplication
    private val appId = "6f1c2b9e-3d4a-4c5b-8e7f-0a1b2c3d4e5f"

    /** The SDK's events are interfaces; these answer the members the app reads. */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    /**
     * The click event's notification carries {"type": type} as its additional data.
     */
    private fun tap(type: String) = app.onClick(fake<INotificationClickEvent> { member ->
        if (member == "getNotification") fake<INotification> { if (it == "getAdditionalData") JSONObject().put("type", type) else null } else null
    })

    @Test
    fun anUpdatePushTappedBeforeTheAppRunsOpensTheUpdateScreen() {
        server.pushAppId = appId
        tap("update")
        // The main looper is drained before launch, so the tap is handled before any activity
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        launch()
        screen<UpdateFragment>()
        // Launching also stored the push app id that the stub server announces.
        assertEquals(appId, AppConfig(app).pushAppId)
    }

    @Test
    fun anyOtherPushTappedWhileTheAppRunsOpensTheInbox() {
        server.pushAppId = appId
        launch()
        tap("news")
        settle()
        screen<InboxFragment>()
    }

    @Test
    fun pushesAreKeptFromDisplayOnlyWhileMuted() {
        var prevented = 0
        val received = fake<INotificationReceivedEvent> { member ->
            when (member) {
                "getContext" -> app
                "preventDefault" -> { prevented++; null }
                else -> null
            }
        }
        PushDisplayFilter().onNotificationReceived(received)
        assertEquals(0, prevented)
        AppConfig(app).pushEnabled = false
        PushDisplayFilter().onNotificationReceived(received)
        assertEquals(1, prevented)
    }
}
