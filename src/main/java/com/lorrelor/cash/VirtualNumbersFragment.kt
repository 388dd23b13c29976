/*
 * Lets the user pick a server, country and service, fetch a price quote and buy a virtual number.
 * The fragment owns the choices and the `pending` purchase flag, and keeps them across recreation
 * through the saved-instance bundle. Each new view gets its own `Form`, which runs catalog loads,
 * quotes and the purchase. `Form` drops stale callbacks with two request counters plus the
 * `current` check; a purchase's reply goes through a view model to whichever view is live when it
 * arrives. The usual order is catalog load, pick a country (which reloads), pick a
 * service, quote, then buy before the quote's deadline; while `pending` is true, `render` disables
 * the pickers and chips and the check button opens the orders screen.
 */
package com.lorrelor.cash

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class VirtualNumbersFragment : Fragment(R.layout.fragment_virtual_numbers) {

    /**
     * Must match one of the values in `bind`'s chip map, because `bind` finds the chip to check
     * with `first`, which throws when nothing matches.
     */
    private var server = "auto"
    private var currency = "USD"
    private var country: String? = null
    private var service: String? = null
    /**
     * Set when a purchase starts and cleared only on success or a non-401 4xx error, so a
     * recreated screen stays locked until the outcome reaches it through `outcome`.
     */
    private var pending = false
    /**
     * Expiry callback of the latest quote, posted on the view; `onDestroyView` removes it so it
     * cannot outlive the view.
     */
    private var expiry: Runnable? = null
    private var picker: AlertDialog? = null
    /** The reply to a purchase, held by a view model that a re-created fragment gets back. */
    private val outcome by lazy { ViewModelProvider(this)[Purchase::class.java].outcome }

    class Purchase : ViewModel() {
        val outcome = MutableLiveData<ApiResult<OrderItemSummary>?>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            server = it.getString("server", "auto")
            currency = it.getString("currency", "USD")
            country = it.getString("country")
            service = it.getString("service")
            pending = it.getBoolean("pending")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("server", server)
        outState.putString("currency", currency)
        outState.putString("country", country)
        outState.putString("service", service)
        outState.putBoolean("pending", pending)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A fresh `Form` is built for every view, and its catalog, quote and counters start empty;
        // only the fragment fields carry over. The cast throws if the activity does not implement
        // `NativeHost`.
        Form(view, requireActivity() as NativeHost).bind()
    }

    override fun onDestroyView() {
        expiry?.let { view?.removeCallbacks(it) }
        expiry = null
        picker?.dismiss(); picker = null
        super.onDestroyView()
    }

    private inner class Form(val root: View, val host: NativeHost) {
        private val directory = NumberDirectory(root.context, host.apiClient)
        /**
         * Captured once per view; `current` compares it with the live token, so a sign-in change
         * makes every pending callback a no-op, and null means the check button routes to login.
         */
        private val session = host.appConfig.authToken
        private val countryButton = root.findViewById<MaterialButton>(R.id.numPickCountryBtn)
        private val appButton = root.findViewById<MaterialButton>(R.id.numPickAppBtn)
        private val servers = root.findViewById<ChipGroup>(R.id.numServerGroup)
        private val currencies = root.findViewById<ChipGroup>(R.id.numCurrencyGroup)
        private val check = root.findViewById<MaterialButton>(R.id.numQuoteBtn)
        private val buy = root.findViewById<MaterialButton>(R.id.numBuyBtn)
        private val quoteCard = root.findViewById<View>(R.id.numQuoteCard)
        private val price = root.findViewById<TextView>(R.id.numQuotePriceText)
        private val status = root.findViewById<TextView>(R.id.numCatalogStatus)
        private val refresh = root.findViewById<View>(R.id.numRefresh)
        private var countries = emptyList<CatalogPair>()
        private var services = emptyList<CatalogPair>()
        /**
         * Bumped by each `load` (and by `purchase`); a catalog response is applied only if the
         * counter still equals the value captured when it was sent.
         */
        private var catalogRequest = 0
        /**
         * Bumped by every `invalidateQuote`, which makes any in-flight quote response and any
         * posted expiry runnable stale.
         */
        private var quoteRequest = 0
        /**
         * Quote token passed to `buyVirtualNumber`; non-null only while a quote without a payment
         * issue is shown.
         */
        private var key: String? = null
        /**
         * `elapsedRealtime` milliseconds after which `purchase` refuses the quote.
         */
        private var deadline = 0L
        private var quoteBusy = false

        // False once the view was replaced or the signed-in account changed.
        private val current: Boolean get() = view === root && host.appConfig.authToken == session

        fun bind() {
            val servers = mapOf(
                R.id.chipSrvAuto to "auto", R.id.chipSrv1 to "1",
                R.id.chipSrv2 to "2", R.id.chipSrv3 to "3"
            )
            this.servers.check(servers.entries.first { it.value == server }.key)
            currencies.check(if (currency == "USD") R.id.chipNumUsd else R.id.chipNumSyp)

            // An empty selection is ignored. A real server change clears the country, service and
            // country list, because both belong to the old server's catalog.
            this.servers.setOnCheckedStateChangeListener { _, ids ->
                val next = ids.firstOrNull()?.let { servers[it] } ?: return@setOnCheckedStateChangeListener
                if (next != server) {
                    server = next; country = null; service = null; countries = emptyList(); load()
                }
            }
            // Any selection without the SYP chip counts as USD; currency only affects the quote,
            // so only the quote is cleared.
            this.currencies.setOnCheckedStateChangeListener { _, ids ->
                currency = if (R.id.chipNumSyp in ids) "SYP" else "USD"
                invalidateQuote()
            }
            countryButton.setOnClickListener {
                choose(countries, true) { country = it.id; service = null; load() }
            }
            appButton.setOnClickListener {
                choose(services, false) {
                    // The dialog shows the list it was opened with, so the pick is rechecked by id
                    // against the current services in case a reload replaced them meanwhile.
                    if (services.any { value -> value.id == it.id }) { service = it.id; invalidateQuote() }
                    else host.showMessage(getString(R.string.numbers_missing))
                }
            }
            refresh.setOnClickListener { load(true) }
            check.setOnClickListener {
                // `pending` is tested first, so during a purchase the button opens orders even
                // when signed in.
                when {
                    pending -> host.openOrders()
                    session == null -> host.loginForService()
                    else -> quote()
                }
            }
            buy.setOnClickListener { purchase() }
            // A purchase's reply is applied once, by the view that is live when it arrives.
            outcome.observe(viewLifecycleOwner) { result -> if (result != null) { outcome.value = null; purchased(result) } }
            load()
        }

        private fun load(force: Boolean = false) {
            val expected = ++catalogRequest
            // Services and the quote are cleared up front, so the app picker and check button stay
            // disabled until the new catalog arrives.
            services = emptyList(); invalidateQuote()
            refresh.isEnabled = false
            status.setText(R.string.numbers_busy)
            directory.load(server, country, force) { data ->
                // Ignore responses superseded by a newer catalog request.
                if (!current || catalogRequest != expected) return@load
                countries = data.countries
                services = data.services
                // For example, if the chosen country is missing from the new list, both country
                // and service are cleared; a missing service alone clears only the service.
                val countryGone = country != null && countries.none { it.id == country }
                if (countryGone) country = null
                if (countryGone || (service != null && services.none { it.id == service })) {
                    service = null; invalidateQuote()
                }
                // The first matching case wins: a pending purchase, then a local-only catalog that
                // is not refreshing, then the country count alone when no country is chosen.
                status.text = when {
                    pending -> getString(R.string.numbers_verify)
                    data.localOnly && !data.refreshing -> getString(R.string.numbers_local)
                    country == null -> getString(R.string.numbers_countries, countries.size)
                    else -> getString(R.string.numbers_count, countries.size, services.size)
                }
                refresh.isEnabled = !data.refreshing && !pending
                render()
            }
        }

        private fun render() {
            val selectedCountry = countries.firstOrNull { it.id == country }
            val selectedService = services.firstOrNull { it.id == service }
            countryButton.text = selectedCountry?.let { "${NumberCatalog.flag(it.iso)}  ${it.name}" }
                ?: getString(R.string.numbers_country)
            appButton.text = selectedService?.name ?: getString(R.string.numbers_app)
            countryButton.isEnabled = countries.isNotEmpty() && !pending
            appButton.isEnabled = selectedCountry != null && services.isNotEmpty() && !pending
            check.text = when {
                pending -> getString(R.string.nav_orders)
                session == null -> getString(R.string.numbers_login)
                else -> getString(R.string.numbers_check)
            }
            // While pending, the button stays enabled so it can open orders; otherwise it needs
            // both picks and no quote in flight.
            check.isEnabled = pending || (!quoteBusy && selectedCountry != null && selectedService != null)
            listOf(servers, currencies).forEach { group ->
                (0 until group.childCount).forEach { group.getChildAt(it).isEnabled = !pending }
            }
        }

        private fun invalidateQuote() {
            quoteRequest++; key = null; quoteBusy = false
            expiry?.let { root.removeCallbacks(it) }
            quoteCard.visibility = View.GONE
            buy.isEnabled = false
            render()
        }

        private fun quote() {
            val selectedCountry = country ?: return
            val selectedService = service ?: return
            // Runs before `request` is read, so `request` holds the freshly bumped counter and
            // earlier quotes are already stale.
            invalidateQuote()
            val request = quoteRequest
            quoteBusy = true; check.isEnabled = false
            // The 85 s window starts when the request is sent, not when the reply arrives.
            deadline = SystemClock.elapsedRealtime() + 85_000
            host.apiClient.quoteVirtualNumber(server, selectedCountry, selectedService, currency) { result ->
                if (!current || request != quoteRequest) return@quoteVirtualNumber
                quoteBusy = false; render()
                when (result) {
                    is ApiResult.Success -> {
                        val data = result.data
                        // "wallet_frozen" and the two balance codes get their own messages, and
                        // any other issue code shows `numbers_missing`. With no issue code, a null
                        // quote also shows `numbers_missing`; otherwise there is no issue and the
                        // plain price is shown.
                        val paymentIssue = data.paymentIssue?.let {
                            when (it) {
                                "wallet_frozen" -> R.string.topup_frozen
                                "insufficient_balance", "wallet_insufficient" -> R.string.topup_insufficient
                                else -> R.string.numbers_missing
                            }
                        } ?: if (data.quote == null) R.string.numbers_missing else null
                        val displayed = getString(R.string.numbers_price, data.price, data.currency)
                        price.text = paymentIssue?.let {
                            getString(R.string.numbers_payment_issue, displayed, getString(it))
                        } ?: displayed
                        // A payment issue still shows the price, but the buy button stays
                        // disabled.
                        key = if (paymentIssue == null) data.quote else null
                        buy.isEnabled = key != null; quoteCard.visibility = View.VISIBLE
                        val runnable = Runnable {
                            if (current && request == quoteRequest) {
                                invalidateQuote(); status.setText(R.string.numbers_expired)
                            }
                        }
                        // Waits only for the time left: a reply after 5 s posts the runnable about
                        // 80 s out.
                        root.postDelayed(runnable, deadline - SystemClock.elapsedRealtime())
                        expiry = runnable
                    }
                    is ApiResult.Error -> if (result.statusCode == 401) host.signOut() else host.showMessage(result.message)
                }
            }
        }

        private fun purchase() {
            val token = key ?: return
            if (!current || pending) return
            // Rechecks the deadline here because the expiry runnable may not have run yet, or was
            // removed with the view.
            if (SystemClock.elapsedRealtime() >= deadline) {
                invalidateQuote(); status.setText(R.string.numbers_expired); return
            }
            pending = true
            // Makes any in-flight catalog response stale so it cannot re-enable refresh during the
            // purchase.
            catalogRequest++
            invalidateQuote(); refresh.isEnabled = false
            // The reply goes through the view model, so a view or fragment re-created meanwhile
            // still receives it (see bind).
            host.apiClient.buyVirtualNumber(token) { result ->
                if (host.appConfig.authToken == session) outcome.value = result
            }
        }

        private fun purchased(result: ApiResult<OrderItemSummary>) {
            when (result) {
                is ApiResult.Success -> {
                    pending = false
                    host.refreshAccountSilently()
                    // Navigates only while fragment state can still change; otherwise it just
                    // re-renders with `pending` cleared.
                    if (!parentFragmentManager.isStateSaved) host.openOrderReceipt(result.data)
                    else render()
                }
                is ApiResult.Error -> {
                    when (result.statusCode) {
                        // A 401 signs out, and other 4xx codes unlock the form. Anything else
                        // leaves `pending` true, keeping the form locked and the check button
                        // pointed at orders.
                        401 -> host.signOut()
                        in 400..499 -> { pending = false; refresh.isEnabled = true; render(); host.showMessage(result.message) }
                        else -> status.setText(R.string.numbers_verify)
                    }
                }
            }
        }
    }

    /**
     * Shows `rows` in a filterable list dialog and passes the tapped row to `selected`. Inflation
     * uses the fragment view as parent for layout params without attaching to it.
     */
    private fun choose(
        rows: List<CatalogPair>,
        isCountry: Boolean,
        selected: (CatalogPair) -> Unit
    ) {
        val content = layoutInflater.inflate(
            R.layout.dialog_number_catalog,
            requireView() as ViewGroup,
            false
        )
        val list = content.findViewById<ListView>(R.id.numChoices)
        val adapter = NumberAdapter(rows, isCountry)
        list.adapter = adapter
        list.emptyView = content.findViewById(R.id.numEmpty)
        content.findViewById<TextView>(R.id.numFilter).doAfterTextChanged {
            adapter.search(it.toString())
            // Jumps back to the top after each filter change so matches are visible.
            list.setSelection(0)
        }
        list.setOnItemClickListener { _, _, index, _ ->
            val item = adapter.getItem(index)
            // The dialog is dismissed before `selected` runs, so a callback that starts a reload
            // works with the picker already closed.
            picker?.dismiss()
            selected(item)
        }
        picker = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (isCountry) R.string.numbers_country else R.string.numbers_app)
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
