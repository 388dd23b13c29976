/*
 * Buys from the home catalogs through the product detail screen and checks the wallet and the
 * receipt. openFirstProduct goes home, opens a tile's catalog, taps the first row and waits for
 * the product title, so a test can start it from any screen. fill writes into the first generated
 * field only. Local checks read the toast right after the click; the balance refusal comes from
 * the server and is polled.
 */
package com.lorrelor.cash

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogTest : AppTest() {
    /** Opens a home tile's catalog and its first product. */
    private fun openFirstProduct(tile: Int): ProductDetailFragment {
        activity.openHome()
        screen<HomeFragment>()
        click(tile)
        screen<CatalogFragment>()
        val list = view<RecyclerView>(R.id.catalogRecycler)
        // The row is tapped only once the RecyclerView has bound position 0, which happens when
        // the products have arrived.
        waitFor("products") { list.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        val detail = screen<ProductDetailFragment>()
        waitFor("product") { text(R.id.detailTitle).takeIf { it.isNotEmpty() } }
        return detail
    }

    private fun fill(value: String) {
        // The detail fields are added in code into this container, each one as a TextInputLayout.
        val field = view<LinearLayout>(R.id.detailFieldsContainer).getChildAt(0) as TextInputLayout
        field.editText!!.setText(value)
    }

    @Test
    fun subscriptionOrderIsPaidFromTheWalletAndShowsItsReceipt() {
        launch()
        signIn()
        openFirstProduct(R.id.homeTileSubscriptions)
        assertEquals("نتفليكس بريميوم", text(R.id.detailTitle))
        fill("me@example.com")
        click(R.id.detailBuyBtn)
        screen<OrderReceiptFragment>()
        assertTrue(text(R.id.receiptTitle).startsWith("نتفليكس بريميوم"))
        // The 50.00 wallet drops to 41.50, so this order costs 8.50.
        assertEquals(BigDecimal("41.50"), server.customer("demo@phonecash.test").wallets["USD"])
    }

    @Test
    fun telegramUsernameIsLookedUpBeforeTheOrder() {
        launch()
        signIn()
        openFirstProduct(R.id.homeTileTelegram)
        fill("@durov_fan")
        // The lookup runs off the typed username with no click, and the status shows once it
        // answers.
        waitFor("lookup") { view<View>(R.id.detailTelegramLookupStatus).takeIf { it.visibility == View.VISIBLE } }
        assertTrue(text(R.id.detailTelegramLookupStatus).contains("Durov_fan"))
        click(R.id.detailBuyBtn)
        screen<OrderReceiptFragment>()
    }

    @Test
    fun pubgAndEsimCatalogsHoldTheirOwnProducts() {
        launch()
        signIn()
        openFirstProduct(R.id.homeTilePubg)
        assertEquals("شدات ببجي", text(R.id.detailTitle))
        fill("5123456789")
        click(R.id.detailBuyBtn)
        screen<OrderReceiptFragment>()
        openFirstProduct(R.id.homeTileEsim)
        assertEquals("شريحة أوروبا", text(R.id.detailTitle))
        // The eSIM product is bought with nothing filled in.
        click(R.id.detailBuyBtn)
        screen<OrderReceiptFragment>()
    }

    @Test
    fun leavingBeforeTheProductsArriveClearsTheLoadingBar() {
        launch()
        leaveWhileLoading { activity.openCatalog("subscriptions", "") }
    }

    @Test
    fun buyingNeedsASignInTheRequiredFieldsAndEnoughBalance() {
        launch()
        openFirstProduct(R.id.homeTilePubg)
        // As a guest the purchase is refused at once and the account screen opens.
        click(R.id.detailBuyBtn)
        assertEquals("يرجى تسجيل الدخول لإتمام الشراء", toast())
        screen<AccountFragment>()
        signIn()
        openFirstProduct(R.id.homeTilePubg)
        click(R.id.detailBuyBtn)
        assertEquals("يرجى تعبئة: معرّف اللاعب", toast())
        // The balance is lowered on the server after sign-in, so only the final order step can
        // fail.
        server.customer("demo@phonecash.test").wallets["USD"] = BigDecimal("0.50")
        fill("5123456789")
        click(R.id.detailBuyBtn)
        waitFor("refusal") { toast()?.takeIf { it == "رصيد المحفظة غير كافٍ" } }
    }
}
