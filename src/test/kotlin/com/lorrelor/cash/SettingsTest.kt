/*
 * Checks that the settings fetched at launch lay the app out right to left, supply the account
 * screen's links, and show an update notice only for a newer version. Release 6 must stay above
 * BuildConfig.VERSION_CODE for the first test's notice to appear.
 */
package com.lorrelor.cash

import android.view.View
import org.junit.Assert.assertEquals
import com.lorrelor.cash.stub.PhoneCashStubServer
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    @Test
    fun remoteSettingsSetRtlLinksAndAnnounceANewerVersion() {
        server.update = PhoneCashStubServer.Release(6, ByteArray(10))
        launch()
        val notice = dialog()
        settle()
        assertEquals(View.LAYOUT_DIRECTION_RTL, view<View>(R.id.homeHeroTitle).layoutDirection)
        notice.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        activity.openAccount()
        screen<AccountFragment>()
        settle()
        click(R.id.developedByLink)
        assertEquals("${server.baseUrl}/developer", shadowOf(activity).nextStartedActivity.dataString)
        click(R.id.contactLink)
        assertEquals("https://wa.me/933000000", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(View.VISIBLE, view<View>(R.id.authorLink).visibility)
    }

    @Test
    fun noNoticeWhenTheAnnouncedVersionIsNotNewer() {
        server.update = PhoneCashStubServer.Release(BuildConfig.VERSION_CODE, ByteArray(10))
        launch()
        settle(800)
        // 800 ms gives the settings request time to answer before the check that no dialog opened.
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog())
    }
}
