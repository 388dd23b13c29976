/*
 * Exercises the advertise screen. A campaign needs an image, a title and a budget, and its budget
 * moves out of and back into the demo wallet as it is created and cancelled. The campaign list is
 * built in code, so rows are read by walking its views as TextViews, and action buttons are found
 * by their label. pickImage fakes the picker round trip with Robolectric before the form is
 * submitted.
 */
package com.lorrelor.cash

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdvertiseTest : AppTest() {
    private fun campaignTexts() = all(view(R.id.adCampaignsList)).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Polls because the list is rebuilt after each request, and returns the first TextView whose
     * text matches exactly.
     */
    private fun button(text: String) = waitFor(text) {
        all(view(R.id.adCampaignsList)).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
    }

    private fun openAdvertise() {
        launch()
        signIn()
        activity.openHome()
        screen<HomeFragment>()
        click(R.id.homeTileAdvertise)
        screen<AdvertiseFragment>()
        waitFor("campaigns") { campaignTexts().takeIf { it.isNotEmpty() } }
    }

    private fun pickImage() {
        val image = Uri.parse("content://images/ad.png")
        // The 2048-byte stream behind the URI is what makes the status report 2 KB below.
        shadowOf(activity.contentResolver).registerInputStream(image, ByteArrayInputStream(ByteArray(2048) { it.toByte() }))
        click(R.id.btnPickAdImage)
        // The button must start a GET_CONTENT request, whose result is then delivered back with
        // the chosen URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        settle()
    }

    @Test
    fun aCampaignIsCreatedCancelledAndDeleted() {
        openAdvertise()
        pickImage()
        assertEquals("تم اختيار الصورة (2 KB)", text(R.id.adImageStatusText))
        type(R.id.adTitleInput, "عرض العيد")
        type(R.id.adBudgetInput, "3")
        click(R.id.btnSubmitAd)
        waitFor("created") { campaignTexts().firstOrNull { it == "عرض العيد · قيد المراجعة" } }
        // A budget of 3 is held from the wallet: 50.00 becomes 47.00, and cancelling returns it to
        // 50.00.
        assertEquals(BigDecimal("47.00"), server.customer("demo@phonecash.test").wallets["USD"])
        button("إلغاء الحملة").performClick()
        waitFor("cancelled") { campaignTexts().firstOrNull { it == "عرض العيد · ملغاة" } }
        assertEquals(BigDecimal("50.00"), server.customer("demo@phonecash.test").wallets["USD"])
        button("حذف").performClick()
        waitFor("deleted") { campaignTexts().takeIf { texts -> texts.none { it.startsWith("عرض العيد") } } }
    }

    @Test
    fun aCampaignWithoutAnImageIsNotSent() {
        openAdvertise()
        type(R.id.adTitleInput, "عرض العيد")
        type(R.id.adBudgetInput, "3")
        click(R.id.btnSubmitAd)
        // The check is local: with no image picked, the toast is there right after the click and
        // no row is added.
        assertEquals("يرجى إدخال العنوان، الصورة، والميزانية", toast())
        assertTrue(campaignTexts().none { it.startsWith("عرض العيد") })
    }
}
