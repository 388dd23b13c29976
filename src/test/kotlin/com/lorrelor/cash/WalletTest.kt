/*
 * Checks the wallet screen against the demo customer's balances. It covers a Syriatel Cash deposit
 * whose transfer reference is then submitted, a Sham Cash deposit in pounds, a one-time claim of a
 * Sham Cash transfer, and a dollar-to-pound exchange and its preview. openWallet waits until the
 * exchange rate label has text, and the tests take that as the sign that the wallet data has
 * arrived.
 */
package com.lorrelor.cash

import android.view.View
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WalletTest : AppTest() {
    private val demo get() = server.customer("demo@phonecash.test")

    private fun openWallet() {
        launch()
        signIn()
        click(R.id.navWallet)
        screen<WalletFragment>()
        waitFor("wallet") { text(R.id.exchangeRateLabel).takeIf { it.isNotEmpty() } }
    }

    @Test
    fun aDepositIsCreatedAndItsTransferReferenceSubmitted() {
        openWallet()
        // The amount is typed in Arabic-Indic digits, and the deposit info is expected to read it
        // as 10 USD.
        type(R.id.depositAmountInput, "١٠")
        click(R.id.depositCreateBtn)
        waitFor("deposit") { text(R.id.activeDepositTitle).takeIf { it == "سيريتل كاش · pending" } }
        assertTrue(text(R.id.activeDepositInfo).contains(": 10 USD"))
        type(R.id.depositRefInput, "TX-1")
        click(R.id.btnSubmitDepositRef)
        waitFor("submitted") { text(R.id.activeDepositTitle).takeIf { it == "سيريتل كاش · submitted" } }
        assertEquals("تم إرسال مرجع التحويل بنجاح", toast())
    }

    @Test
    fun aShamCashDepositIsMadeInTheChosenCurrency() {
        openWallet()
        click(R.id.chipShamSyp)
        type(R.id.shamCashAmountInput, "200000")
        click(R.id.btnCreateShamCash)
        waitFor("deposit") { text(R.id.activeDepositInfo).takeIf { it.contains("200000 SYP") } }
    }

    @Test
    fun aShamCashTransferIsClaimedOnce() {
        // The mode and the transfer are both set before the wallet opens, and the visibility check
        // below expects the claim box to reflect this mode.
        server.shamCashMode = "sync_claim"
        server.shamCashTransfers["SC-77"] = "USD" to BigDecimal("5.00")
        openWallet()
        assertEquals(View.VISIBLE, view<View>(R.id.shamCashClaimBox).visibility)
        type(R.id.shamCashRefInput, "SC-77")
        click(R.id.btnClaimShamCash)
        waitFor("claim") { toast()?.takeIf { it == "تم شحن الرصيد بنجاح" } }
        assertEquals(BigDecimal("55.00"), demo.wallets["USD"])
        type(R.id.shamCashRefInput, "SC-77")
        click(R.id.btnClaimShamCash)
        waitFor("refusal") { toast()?.takeIf { it == "تم استخدام هذا المرجع مسبقاً" } }
        // A second claim of SC-77 must be refused and must leave the balance at the 55.00 that the
        // first claim's 5.00 produced.
        assertEquals(BigDecimal("55.00"), demo.wallets["USD"])
    }

    @Test
    fun dollarsAreExchangedForPoundsAtThePreviewedRate() {
        openWallet()
        type(R.id.exchangeAmountInput, "2")
        // A preview of 26000.00 SYP for 2 USD means 13000 pounds per dollar. After submitting, the
        // USD balance drops by 2 and the SYP balance shows the extra 26000.
        assertEquals("الناتج التقريبي: 26000.00 SYP", text(R.id.exchangePreviewText))
        click(R.id.btnExchangeSubmit)
        waitFor("balance") { text(R.id.walletSypValue).takeIf { it == "526000 SYP" } }
        assertEquals(BigDecimal("48.00"), demo.wallets["USD"])
    }

    @Test
    fun anExchangeBackIsPreviewedInDollars() {
        openWallet()
        click(R.id.chipSypToUsd)
        type(R.id.exchangeAmountInput, "26000")
        // The reverse preview uses four decimals: 26000 SYP at 13000 per dollar shows as $2.0000.
        assertEquals("الناتج التقريبي: \$2.0000 USD", text(R.id.exchangePreviewText))
    }
}
