/*
 * Exercises the Wi-Fi owner's screen: adding a package through a form dialog, uploading cards as
 * text, and refusing a package with no price. withText looks through every TextView under the
 * vendor container for an exact text, keeps the last match, and waits until one appears. fill
 * writes its values into the dialog's EditTexts in order and presses the positive button.
 */
package com.lorrelor.cash

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test

class WifiVendorTest : AppTest() {
    private fun withText(text: String) = waitFor(text) {
        all(view(R.id.wifiVendorContainer)).filterIsInstance<TextView>().lastOrNull { it.text.toString() == text }
    }

    private fun fill(vararg values: String) {
        val dialog = dialog()
        // zip stops at the shorter list, so passing fewer values than fields leaves the rest
        // empty. The no-price test relies on this when it passes only three values.
        all(dialog.window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun anOwnerAddsAPackageAndUploadsItsCards() {
        launch()
        signIn()
        activity.openHome()
        screen<HomeFragment>()
        waitFor("vendor button") { view<View>(R.id.homeWifiVendorBtn).takeIf { it.visibility == View.VISIBLE } }
        click(R.id.homeWifiVendorBtn)
        screen<WifiVendorFragment>()
        withText("+ إضافة باقة جديدة").performClick()
        fill("باقة أسبوع", "10 GB", "7", "2.00")
        assertEquals("تمت إضافة الباقة", toast())
        withText("باقة أسبوع (10 GB)")
        withText("رفع بطاقات (CSV / أسطر)").performClick()
        // The three lines each hold a name and a secret, so the toast and the stock line both
        // expect a count of 3.
        fill("week1,secret1\nweek2,secret2\nweek3,secret3")
        assertEquals("تم استيراد 3 بطاقة", toast())
        withText("متوفر: 3 · مباع: 0 · معطل: 0")
    }

    @Test
    fun leavingBeforeTheNetworksArriveClearsTheLoadingBar() {
        launch()
        signIn()
        activity.openHome()
        leaveWhileLoading { activity.openWifiVendor() }
    }

    @Test
    fun aPackageWithoutAPriceIsNotSent() {
        launch()
        signIn()
        activity.openWifiVendor()
        screen<WifiVendorFragment>()
        withText("+ إضافة باقة جديدة").performClick()
        fill("باقة أسبوع", "10 GB", "7")
        assertEquals("يرجى تعبئة الاسم والحصة وسعر واحد على الأقل", toast())
    }
}
