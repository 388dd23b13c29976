/*
 * Drives the virtual-number screen end to end. orderNumber signs in, picks the first country and
 * app from the choice dialogs, takes a 0.80 USD quote, buys, and waits for the receipt's number
 * actions. The tests build on that order to refresh until a code arrives, to cancel for a refund,
 * to leave while a cancel is sent, and to re-create the activity before the buy reply runs. The
 * last test stops the server and expects the packaged list and a redirect of the guest to sign-in.
 */
package com.lorrelor.cash

import android.view.View
import android.widget.ListView
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class VirtualNumbersTest : AppTest() {
    private fun openNumbers() {
        screen<HomeFragment>()
        click(R.id.homeTileNumbers)
        screen<VirtualNumbersFragment>()
    }

    /**
     * Clicks the button that opens a choice dialog, clicks row index of that dialog's numChoices
     * list, and settles before the next step reads the screen.
     */
    private fun pick(button: Int, index: Int) {
        click(button)
        dialog().findViewById<ListView>(R.id.numChoices)!!.performItemClick(null, index, 0)
        settle()
    }

    /**
     * The hook runs right after the buy click and before the receipt is awaited, so a test can
     * disturb the activity while the order request is still pending.
     */
    private fun orderNumber(beforeTheReply: () -> Unit = {}) {
        launch()
        signIn()
        activity.openHome()
        openNumbers()
        waitFor("countries") { text(R.id.numCatalogStatus).takeIf { it == "3 دولة" } }
        pick(R.id.numPickCountryBtn, 0)
        waitFor("services") { text(R.id.numCatalogStatus).takeIf { it == "3 دولة · 2 تطبيق" } }
        pick(R.id.numPickAppBtn, 0)
        click(R.id.numQuoteBtn)
        waitFor("quote") { text(R.id.numQuotePriceText).takeIf { it == "0.80 USD" } }
        view<View>(R.id.numBuyBtn).performClick()
        beforeTheReply()
        screen<OrderReceiptFragment>()
        waitFor("number actions") { view<View>(R.id.receiptVirtualNumberActions).takeIf { it.visibility == View.VISIBLE } }
        // 49.20 is the 50.00 USD balance, which the re-creation test polls on, less the 0.80 quote
        // asserted above.
        assertEquals(BigDecimal("49.20"), server.customer("demo@phonecash.test").wallets["USD"])
    }

    @Test
    fun aBoughtNumberIsRefreshedUntilItsCodeArrives() {
        orderNumber()
        click(R.id.btnRefreshSms)
        waitFor("code") { toast()?.takeIf { it.startsWith("وصل رمز التحقق: ") } }
        // Once the code has arrived, the number actions are expected to be hidden.
        assertEquals(View.GONE, view<View>(R.id.receiptVirtualNumberActions).visibility)
    }

    @Test
    fun aNumberBoughtWhileTheScreenIsRecreatedStillOpensItsReceipt() {
        orderNumber {
            // The reply is queued for the main thread, and the activity is re-created before it runs.
            while (server.customer("demo@phonecash.test").wallets["USD"] == BigDecimal("50.00")) Thread.sleep(10)
            Thread.sleep(300)
            controller.recreate()
        }
    }

    @Test
    fun aCancelledNumberIsRefunded() {
        orderNumber()
        click(R.id.btnCancelNumber)
        waitFor("refund") { view<View>(R.id.receiptVirtualNumberActions).takeIf { it.visibility == View.GONE } }
        // The refund brings the balance from 49.20 back to the full 50.00.
        assertEquals(BigDecimal("50.00"), server.customer("demo@phonecash.test").wallets["USD"])
    }

    @Test
    fun leavingWhileACancelIsSentClearsTheLoadingBar() {
        orderNumber()
        leaveWhileLoading { view<View>(R.id.btnCancelNumber).performClick() }
    }

    @Test
    fun withoutTheServerThePackagedListIsShownAndGuestsAreSentToSignIn() {
        launch()
        server.stop()
        openNumbers()
        waitFor("local list") { text(R.id.numCatalogStatus).takeIf { it == activity.getString(R.string.numbers_local) } }
        pick(R.id.numPickCountryBtn, 1)
        pick(R.id.numPickAppBtn, 0)
        assertEquals(activity.getString(R.string.numbers_login), text(R.id.numQuoteBtn))
        click(R.id.numQuoteBtn)
        screen<AccountFragment>()
    }
}
