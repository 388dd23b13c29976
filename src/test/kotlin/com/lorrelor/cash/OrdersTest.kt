/*
 * Tests the orders list and its receipts. Orders are placed straight through the activity's
 * apiClient rather than the UI, using the first variant that productVariant fetches. Tapping a
 * delivery row on the receipt copies its value, and the receipt survives activity recreation.
 * leaveWhileLoading checks that the loading bar clears both for the list and for a receipt.
 */
package com.lorrelor.cash

import android.content.ClipboardManager
import android.content.Context
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OrdersTest : AppTest() {
    @Test
    fun ordersListOpensTheReceiptAndCopiesADeliveredValue() {
        launch()
        signIn()
        activity.apiClient.placeCatalogOrder("esim-europe", productVariant("esim-europe"), emptyMap()) {}
        settle()
        click(R.id.navOrders)
        screen<OrdersFragment>()
        val list = view<RecyclerView>(R.id.ordersRecycler)
        waitFor("orders") { list.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        screen<OrderReceiptFragment>()
        waitFor("receipt") { text(R.id.receiptTitle).takeIf { it.startsWith("شريحة أوروبا") } }
        val pinRow = view<LinearLayout>(R.id.receiptDeliveryContainer).getChildAt(0)
        pinRow.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The value copied from the first delivery row has 12 characters.
        assertEquals(12, clipboard.primaryClip!!.getItemAt(0).text.length)
        assertEquals("تم النسخ", toast())
        controller.recreate()
        settle()
        assertTrue(text(R.id.receiptTitle).startsWith("شريحة أوروبا"))
    }

    @Test
    fun leavingBeforeTheOrdersOrAReceiptArriveClearsTheLoadingBar() {
        launch()
        signIn()
        activity.apiClient.placeCatalogOrder("esim-europe", productVariant("esim-europe"), emptyMap()) {}
        activity.openHome()
        settle()
        // The list request is left first. The list is then opened for real to get a row, and that
        // row's click starts the receipt request, which is left in turn.
        leaveWhileLoading { activity.openOrders() }
        activity.openOrders()
        screen<OrdersFragment>()
        val row = waitFor("orders") { view<RecyclerView>(R.id.ordersRecycler).findViewHolderForAdapterPosition(0) }
        leaveWhileLoading { row.itemView.performClick() }
    }

    @Test
    fun guestsAreSentToSignIn() {
        launch()
        click(R.id.navOrders)
        screen<AccountFragment>()
        assertEquals("يرجى تسجيل الدخول لعرض طلباتك", toast())
    }

    private fun productVariant(slug: String): Long {
        // 0L means not yet loaded: the callback sets the id, and waitFor polls until it changes.
        var id = 0L
        activity.apiClient.fetchProductDetail(slug) { id = (it as ApiResult.Success).data.variants.first().id }
        return waitFor("variant") { id.takeIf { it != 0L } }
    }
}
