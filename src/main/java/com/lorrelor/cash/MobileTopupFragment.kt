/*
 * Runs a mobile top-up screen. The user picks a carrier, an amount from that carrier's list and a
 * wallet currency. The screen fetches a price quote, checks the phone number, asks for
 * confirmation and then places the order with the quote's signed value. The fragment keeps the
 * selection and a pending-order flag, and saves both to the bundle. An inner Form is built for
 * each view instance and owns the widgets, the current offer and a generation counter; its server
 * callbacks are dropped once the view or the sign-in token changes.
 */
package com.lorrelor.cash

import android.graphics.Paint
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

internal class MobileTopupFragment : Fragment(R.layout.fragment_mobile_topup) {
    /**
     * An empty amount means none is chosen, so quote() clears the price and sends no request.
     */
    private var selection = TopupSelection("syriatel", "", "USD")
    /**
     * Set when an order request goes out. Cleared only on success or on a 4xx other than 401, so a
     * 401, a 5xx or a failed request leave it true; while it is true, a new view skips loading
     * options and points to the orders screen.
     */
    private var orderPending = false
    /**
     * Held by the fragment rather than the Form so that onDestroyView can cancel a timer posted on
     * the form's root view.
     */
    private var expiry: Runnable? = null
    /**
     * The latest amount picker or confirmation dialog, dismissed when the view is torn down.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation the field defaults stand.
        if (savedInstanceState == null) return
        orderPending = savedInstanceState.getBoolean(KEY_ORDER_PENDING)
        // Missing keys fall back to the same defaults as the field initializer.
        selection = TopupSelection(
            savedInstanceState.getString(KEY_CARRIER, "syriatel"),
            savedInstanceState.getString(KEY_AMOUNT, ""),
            savedInstanceState.getString(KEY_CURRENCY, "USD")
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_ORDER_PENDING, orderPending)
        outState.putString(KEY_CARRIER, selection.carrier)
        outState.putString(KEY_AMOUNT, selection.amount)
        outState.putString(KEY_CURRENCY, selection.currency)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast throws ClassCastException unless the hosting activity implements NativeHost.
        Form(view, requireActivity() as NativeHost).loadOptions()
    }

    override fun onDestroyView() {
        // Stops a pending expiry from running against a view that is being destroyed.
        expiry?.let { view?.removeCallbacks(it) }
        expiry = null
        dialog?.dismiss()
        dialog = null
        super.onDestroyView()
    }

    private inner class Form(val root: View, val host: NativeHost) {
        /**
         * Assigned only in the successful options callback, so carrier(), and every method that
         * calls it, must run after that.
         */
        private lateinit var options: MobileTopupOptions
        /**
         * Non-null only while a payable quote is shown; cleared by clearQuote, by expiry and by
         * submit.
         */
        private var offer: TopupOffer? = null
        /**
         * Bumped by clearQuote. For example, if amount A is requested at generation 1 and then B
         * at generation 2, A's late reply sees 1 != 2 and is ignored.
         */
        private var generation = 0
        /**
         * Captured once per view; null means signed out, which turns the confirm button into a
         * login button.
         */
        private val session = host.appConfig.authToken
        // Results are ignored once the view is replaced or the signed-in account changes.
        private val active get() = view == root && host.appConfig.authToken == session

        private val syriatel = root.findViewById<MaterialCardView>(R.id.cardCarrierSyriatel)
        private val mtn = root.findViewById<MaterialCardView>(R.id.cardCarrierMtn)
        private val phone = root.findViewById<TextInputEditText>(R.id.topupPhoneInput)
        private val amount = root.findViewById<MaterialButton>(R.id.topupAmount)
        private val wallet = root.findViewById<RadioGroup>(R.id.topupWallet)
        private val usd = root.findViewById<View>(R.id.topupUsd)
        private val syp = root.findViewById<View>(R.id.topupSyp)
        private val total = root.findViewById<TextView>(R.id.topupQuotePriceText)
        private val base = root.findViewById<TextView>(R.id.topupBasePrice)
        private val discount = root.findViewById<TextView>(R.id.topupDiscount)
        private val rate = root.findViewById<TextView>(R.id.topupQuoteRateText)
        private val status = root.findViewById<TextView>(R.id.topupStatus)
        private val busy = root.findViewById<View>(R.id.topupBusy)
        private val retry = root.findViewById<MaterialButton>(R.id.topupRetry)
        private val confirm = root.findViewById<MaterialButton>(R.id.topupConfirmBtn)

        fun loadOptions() {
            clearQuote()
            // With an order outstanding, options are not fetched and only an orders button is
            // offered.
            if (orderPending && session != null) {
                enableFields(false)
                checkOrders()
                return
            }
            busy.visibility = View.VISIBLE
            confirm.setText(if (session == null) R.string.topup_login else R.string.topup_confirm)
            confirm.setOnClickListener { if (session == null) host.loginForService() else review() }
            host.apiClient.mobileTopupOptions { result ->
                if (!active) return@mobileTopupOptions
                busy.visibility = View.GONE
                if (result is ApiResult.Error) {
                    showError(getString(R.string.topup_loading_error), R.string.retry) { loadOptions() }
                    return@mobileTopupOptions
                }
                options = (result as ApiResult.Success).data
                // first() throws if the server returns no currencies.
                if (selection.currency !in options.currencies) {
                    selection = selection.copy(currency = options.currencies.first())
                }
                // A restored amount that the carrier no longer offers is dropped.
                if (selection.amount !in carrier().amounts) selection = selection.copy(amount = "")
                // getValue throws if the options lack a "syriatel" or "mtn" entry.
                root.findViewById<TextView>(R.id.syriatelPrefixes).text =
                    options.carriers.getValue("syriatel").prefixes.joinToString(" · ")
                root.findViewById<TextView>(R.id.mtnPrefixes).text =
                    options.carriers.getValue("mtn").prefixes.joinToString(" · ")
                syriatel.setOnClickListener { selectCarrier("syriatel") }
                mtn.setOnClickListener { selectCarrier("mtn") }
                amount.setOnClickListener { chooseAmount() }
                usd.visibility = if ("USD" in options.currencies) View.VISIBLE else View.GONE
                syp.visibility = if ("SYP" in options.currencies) View.VISIBLE else View.GONE
                // On the first successful load no listener is set yet, so this check does not
                // trigger a quote; quote() is called once below instead.
                wallet.check(if (selection.currency == "USD") R.id.topupUsd else R.id.topupSyp)
                wallet.setOnCheckedChangeListener { _, checkedId ->
                    val value = if (checkedId == R.id.topupUsd) "USD" else "SYP"
                    if (selection.currency != value && value in options.currencies) {
                        selection = selection.copy(currency = value)
                        quote()
                    }
                }
                enableFields(true)
                renderCarrier()
                quote()
            }
        }

        /**
         * Throws if the selected carrier key is absent from the options.
         */
        fun carrier(): CarrierOptions = options.carriers.getValue(selection.carrier)

        private fun enableFields(enabled: Boolean) {
            // Confirm is not in this list; clearQuote, display and submit manage it.
            listOf(syriatel, mtn, usd, syp, amount, phone).forEach { it.isEnabled = enabled }
        }

        private fun selectCarrier(value: String) {
            if (selection.carrier == value) return
            // Amounts differ per carrier, so the amount is reset and the following quote() shows
            // the choose prompt.
            selection = selection.copy(carrier = value, amount = "")
            phone.error = null
            renderCarrier()
            quote()
        }

        private fun renderCarrier() {
            fun select(view: MaterialCardView, selected: Boolean) {
                view.isSelected = selected
                view.strokeColor = ContextCompat.getColor(root.context, if (selected) R.color.pc_emerald else R.color.pc_stroke)
                // For example, at density 3 the selected card gets a 6 px stroke and the other
                // card 3 px.
                view.strokeWidth = ((if (selected) 2 else 1) * resources.displayMetrics.density).toInt()
            }
            select(syriatel, selection.carrier == "syriatel")
            select(mtn, selection.carrier == "mtn")
            root.findViewById<TextInputLayout>(R.id.topupPhoneLayout)
                .setPlaceholderText(carrier().prefixes.first() + "1234567")
        }

        private fun chooseAmount() {
            val sheet = layoutInflater.inflate(R.layout.dialog_topup_amount, root as ViewGroup, false)
            val list = sheet.findViewById<ListView>(R.id.amountList)
            // The adapter gets a mutable copy because clear and addAll change its backing list;
            // the carrier's own list stays unchanged.
            val adapter = ArrayAdapter(root.context, android.R.layout.simple_list_item_1, carrier().amounts.toMutableList())
            list.adapter = adapter
            list.emptyView = sheet.findViewById(R.id.amountEmpty)
            sheet.findViewById<TextView>(R.id.filterAmount).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(text: Editable?) {
                    // Matches by substring, so an empty filter shows every amount.
                    val query = westernNumber(text.toString())
                    adapter.clear()
                    adapter.addAll(carrier().amounts.filter { it.contains(query) })
                }
            })
            list.setOnItemClickListener { _, _, index, _ ->
                selection = selection.copy(amount = adapter.getItem(index) ?: return@setOnItemClickListener)
                dialog?.dismiss()
                quote()
            }
            // Stored so that expirePrice and onDestroyView can reach the picker.
            dialog = MaterialAlertDialogBuilder(root.context)
                .setTitle(R.string.topup_choose)
                .setView(sheet)
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        private fun clearQuote() {
            // Any quote callback still in flight now fails its generation check, and the old
            // expiry timer is removed.
            generation++
            expiry?.let { root.removeCallbacks(it) }
            offer = null
            total.text = getString(R.string.topup_price, "—", selection.currency)
            listOf(base, discount, rate, status, retry, busy).forEach { it.visibility = View.GONE }
            // Signed out, confirm stays enabled as the login button; signed in, it waits for a
            // payable quote.
            confirm.isEnabled = session == null
        }

        /**
         * By default the retry button reads "refresh" and requests a new quote.
         */
        private fun showError(message: String, action: Int = R.string.topup_refresh, handle: () -> Unit = { quote() }) {
            status.text = message
            status.visibility = View.VISIBLE
            retry.setText(action)
            retry.visibility = View.VISIBLE
            retry.setOnClickListener { handle() }
        }

        private fun quote() {
            clearQuote()
            // Snapshot that the callback compares with the live selection.
            val request = selection
            amount.text = request.amount.ifEmpty { getString(R.string.topup_choose) }
            if (request.amount.isEmpty()) return
            val requestGeneration = generation
            // Taken before the request, so the expiry window counts from the request, not from the
            // response.
            val requestTime = SystemClock.elapsedRealtime()
            busy.visibility = View.VISIBLE
            host.apiClient.quoteMobileTopup(request) { result ->
                if (!active || requestGeneration != generation || selection != request) return@quoteMobileTopup
                busy.visibility = View.GONE
                when (result) {
                    is ApiResult.Success -> display(TopupOffer(request, result.data, requestTime))
                    is ApiResult.Error -> if (result.statusCode == 401) host.signOut() else showError(result.message)
                }
            }
        }

        private fun display(value: TopupOffer) {
            val result = value.result
            total.text = getString(R.string.topup_price, result.price, result.currency)
            // The struck-through base price appears only when both the base price and the discount
            // are present.
            if (result.basePrice != null && result.discountPercentage != null) {
                base.text = getString(R.string.topup_price, result.basePrice, result.currency)
                base.paintFlags = base.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                discount.text = getString(R.string.topup_discount, result.discountPercentage)
                base.visibility = View.VISIBLE
                discount.visibility = View.VISIBLE
            }
            if (result.currency == "USD") {
                rate.text = getString(R.string.topup_rate, result.rate)
                rate.visibility = View.VISIBLE
            }
            // Signed-out users see the price, but no offer is kept and no timer is armed.
            if (session == null) return
            if (!value.canPay(selection, SystemClock.elapsedRealtime())) {
                // An unknown or absent paymentIssue falls back to the generic unavailable text.
                showError(getString(when (result.paymentIssue) {
                    "wallet_insufficient" -> R.string.topup_insufficient
                    "wallet_frozen" -> R.string.topup_frozen
                    else -> R.string.topup_unavailable
                }))
                return
            }
            offer = value
            confirm.isEnabled = true
            // The shown price expires 175 seconds after it was requested.
            expiry = Runnable { if (active && offer === value) expirePrice() }.also {
                // For example, a quote requested at 1,000,000 ms and shown at 1,003,000 ms gets a
                // delay of 172,000 ms. The identity check makes a timer for a replaced offer do
                // nothing.
                root.postDelayed(it, value.requestedAt + TopupOffer.LIFETIME_MS - SystemClock.elapsedRealtime())
            }
        }

        private fun expirePrice() {
            // An open amount picker, identified by its list view, stays open; any other dialog,
            // such as the confirmation, is closed so an expired price cannot be confirmed.
            if (dialog?.findViewById<View>(R.id.amountList) == null) dialog?.dismiss()
            clearQuote()
            showError(getString(R.string.topup_expired))
        }

        private fun checkOrders() {
            // The retry button becomes a link to the orders screen.
            showError(getString(R.string.topup_check_orders), R.string.nav_orders) { host.openOrders() }
        }

        private fun review() {
            // Without a payable offer the click does nothing.
            val current = offer ?: return
            val number = westernNumber(phone.text.toString())
            // The number must be exactly ten digits starting with 0, and its first three
            // characters must be one of the carrier's prefixes; for example, 0931234567 passes
            // only if "093" is listed.
            if (!Regex("0[0-9]{9}").matches(number) || number.take(3) !in carrier().prefixes) {
                phone.error = getString(R.string.topup_phone_error, carrier().prefixes.joinToString(" · "))
                phone.requestFocus()
                return
            }
            // The offer is checked again because time has passed since it was shown.
            if (!current.canPay(selection, SystemClock.elapsedRealtime())) return expirePrice()
            val carrierName = getString(if (selection.carrier == "mtn") R.string.topup_mtn else R.string.topup_syriatel)
            dialog = MaterialAlertDialogBuilder(root.context)
                .setTitle(R.string.topup_confirm)
                .setMessage(getString(R.string.topup_review, selection.amount, number, carrierName, current.result.price, selection.currency))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.topup_confirm) { _, _ -> submit(current, number) }
                .show()
        }

        private fun submit(current: TopupOffer, number: String) {
            // A confirm tapped after the offer was replaced or expired, or after the view or
            // account changed, is ignored.
            if (!active || offer !== current) return
            if (!current.canPay(selection, SystemClock.elapsedRealtime())) return expirePrice()
            // Without a signed quote, no order is sent.
            val signedQuote = current.result.quote ?: return
            // Clearing the offer and setting the pending flag before the request makes a second
            // confirm stop at the guard, and sends a recreated screen to orders.
            offer = null
            orderPending = true
            expiry?.let { root.removeCallbacks(it) }
            enableFields(false)
            confirm.isEnabled = false
            busy.visibility = View.VISIBLE
            // Sends the selection stored in the offer, which is the one that was quoted.
            host.apiClient.placeMobileTopup(current.selection, number, signedQuote) { result ->
                if (!active) return@placeMobileTopup
                busy.visibility = View.GONE
                when (result) {
                    is ApiResult.Success -> {
                        orderPending = false
                        selection = selection.copy(amount = "")
                        host.refreshAccountSilently()
                        // A fragment transaction after state is saved would throw, so in that case
                        // only the orders link is shown.
                        if (!parentFragmentManager.isStateSaved) {
                            host.openOrderReceipt(result.data)
                        } else {
                            checkOrders()
                        }
                    }
                    is ApiResult.Error -> when {
                        result.statusCode == 401 -> host.signOut()
                        // Other 4xx errors mean the order was not taken; the fields come back, but
                        // confirm stays off until a new quote arrives.
                        result.statusCode in 400..499 -> {
                            orderPending = false
                            enableFields(true)
                            showError(result.message)
                        }
                        else -> checkOrders()
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Bundle keys shared by onCreate and onSaveInstanceState.
         */
        const val KEY_ORDER_PENDING = "order_pending"
        const val KEY_CARRIER = "carrier"
        const val KEY_AMOUNT = "amount"
        const val KEY_CURRENCY = "currency"
    }
}
