/*
 * Checks what the launcher shows first. The home screen's ad card is reported to the stub server
 * as an impression once displayed, and the floating support button's channel list comes from the
 * settings.
 */
package com.lorrelor.cash

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun launcherOpensHomeWithTilesAndAnAdThatCountsItsImpression() {
        launch()
        screen<HomeFragment>()
        waitFor("ad card") { view<View>(R.id.homeAdCard).takeIf { it.visibility == View.VISIBLE } }
        assertEquals("عرض الأسبوع", text(R.id.homeAdTitle))
        waitFor("impression") { server.impressions.values.firstOrNull() }
        click(R.id.homeTileTopup)
        screen<MobileTopupFragment>()
    }

    @Test
    fun floatingSupportOpensTheChannelFromTheSettings() {
        launch()
        val layer = view<FrameLayout>(R.id.supportLayer)
        val toggle = layer.getChildAt(1)
        // The layer's second child is the toggle and its first the channel list; the probe clicks
        // the toggle on each round until the list has been filled.
        waitFor("support channels") {
            toggle.performClick()
            (layer.getChildAt(0) as ViewGroup).takeIf { it.childCount > 0 }
        }.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://wa.me/"))
    }
}
