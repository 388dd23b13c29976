/*
 * Tests the mobile top-up screen. Options load first, an amount is picked from a dialog list, a
 * quote is fetched, and confirming goes through a review dialog to a receipt. Guests can get a
 * quote, and the confirm button then leads them to sign-in and back to the top-up screen.
 */
package com.lorrelor.cash

import android.content.DialogInterface
import android.widget.ListView
import com.google.android.material.textfield.TextInputEditText
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MobileTopupTest : AppTest() {
    private fun openTopup() {
        screen<HomeFragment>()
        click(R.id.homeTileTopup)
        screen<MobileTopupFragment>()
        // The prefixes text is filled once the top-up options have loaded.
        waitFor("options") { text(R.id.syriatelPrefixes).takeIf { it.isNotEmpty() } }
    }

    private fun chooseFirstAmount() {
        click(R.id.topupAmount)
        val list = dialog().findViewById<ListView>(R.id.amountList)!!
        // Picks the first amount by position; the price reads as a dash until the quote arrives.
        list.performItemClick(null, 0, 0)
        waitFor("quote") { text(R.id.topupQuotePriceText).takeIf { !it.startsWith("—") } }
    }

    @Test
    fun quotedTopUpIsOrderedAfterReview() {
        launch()
        signIn()
        activity.openHome()
        openTopup()
        type(R.id.topupPhoneInput, "0933123456")
        chooseFirstAmount()
        assertEquals("0.09 USD", text(R.id.topupQuotePriceText))
        click(R.id.topupConfirmBtn)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen<OrderReceiptFragment>()
        waitFor("receipt") { text(R.id.receiptTitle).takeIf { it.contains("0933123456") } }
        // 50.00 less the 0.09 quote leaves 49.91.
        assertEquals(BigDecimal("49.91"), server.customer("demo@phonecash.test").wallets["USD"])
    }

    @Test
    fun aNumberOutsideTheCarrierPrefixesIsRefused() {
        launch()
        signIn()
        activity.openHome()
        openTopup()
        type(R.id.topupPhoneInput, "0944123456")
        chooseFirstAmount()
        click(R.id.topupConfirmBtn)
        // The number is refused through a field error naming the accepted prefix, even though a
        // quote was already made.
        assertTrue(view<TextInputEditText>(R.id.topupPhoneInput).error.toString().contains("093"))
    }

    @Test
    fun guestsQuoteThenSignInAndComeBack() {
        launch()
        openTopup()
        chooseFirstAmount()
        assertEquals(activity.getString(R.string.topup_login), text(R.id.topupConfirmBtn))
        click(R.id.topupConfirmBtn)
        screen<AccountFragment>()
        type(R.id.loginIdentifierInput, "demo@phonecash.test")
        type(R.id.loginPasswordInput, "password123")
        click(R.id.btnLoginSubmit)
        // After sign-in the app returns to the top-up screen rather than staying on the account
        // screen.
        screen<MobileTopupFragment>()
        waitFor("signed-in form") { text(R.id.topupConfirmBtn).takeIf { it == activity.getString(R.string.topup_confirm) } }
    }
}
