/*
 * Lists wifi networks in a RecyclerView and lets the user buy a card from one of them, using the
 * NativeHost activity for API calls, loading state, messages and navigation. A network list is
 * fetched on start, on swipe refresh, on each search text change, and with coordinates from the
 * nearby button. Tapping a row fetches that network's packages and shows one dialog entry per
 * package offer. Picking an entry buys a card when the user is logged in and the offer has a
 * quote, and otherwise sends the user to the account screen. Each async callback checks isAdded
 * before touching views.
 */
package com.lorrelor.cash

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

class WifiFragment : Fragment() {
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    /** Bumped by each loadNetworks; only the latest request's reply is applied. */
    private var networksRequest = 0
    /**
     * Looked up on every access, so it is null while detached or when the activity is not a
     * NativeHost, and each loader then returns early.
     */
    private val host: NativeHost? get() = activity as? NativeHost

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_wifi, container, false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recycler = view.findViewById(R.id.wifiRecycler)
        swipe = view.findViewById(R.id.wifiSwipe)
        val search: TextInputEditText = view.findViewById(R.id.wifiSearchInput)

        recycler.layoutManager = LinearLayoutManager(requireContext())
        // Refresh reuses the current search text but passes no coordinates, so a nearby result is
        // replaced by a list with no location.
        swipe.setOnRefreshListener { loadNetworks(search.text?.toString()) }

        view.findViewById<MaterialButton>(R.id.wifiNearbyBtn).setOnClickListener {
            host?.requestLocation { lat, lng -> loadNetworks(search.text?.toString(), lat, lng) }
        }

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every text change starts a new fetch with only the new text and no coordinates.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { loadNetworks(s?.toString()) }
            override fun afterTextChanged(s: Editable?) {}
        })

        loadNetworks()
    }

    private fun loadNetworks(search: String? = null, lat: Double? = null, lng: Double? = null) {
        // Loading is switched on here and switched off in the callback once the latest request's
        // result arrives.
        val hostRef = host ?: return; hostRef.setLoading(true)
        val expected = ++networksRequest
        hostRef.apiClient.fetchWifiNetworks(search, lat, lng) { res ->
            if (expected != networksRequest) return@fetchWifiNetworks
            hostRef.setLoading(false); if (!isAdded) return@fetchWifiNetworks; swipe.isRefreshing = false
            when (res) {
                is ApiResult.Success -> recycler.adapter = WifiNetworkAdapter(res.data, hostRef.apiClient, { hostRef.openExternalUrl(it) }) { net ->
                    // عرض الباقات عند الضغط
                    openPackagesDialog(net)
                }
                is ApiResult.Error -> hostRef.showMessage(res.message)
            }
        }
    }

    private fun openPackagesDialog(network: WifiNetworkItem) {
        val hostRef = host ?: return; hostRef.setLoading(true)
        hostRef.apiClient.fetchWifiPackages(network.id) { res ->
            hostRef.setLoading(false); if (!isAdded) return@fetchWifiPackages
            when (res) {
                is ApiResult.Success -> {
                    // Packages A with offers x and y and package B with offer z give
                    // [(A,x),(A,y),(B,z)]. A package with no offers adds nothing, and the dialog's
                    // which index selects directly from this list.
                    val items = res.data.flatMap { pkg -> pkg.offers.map { pkg to it } }
                    // No offers means a message is shown instead of an empty dialog.
                    if (items.isEmpty()) { hostRef.showMessage("لا توجد بطاقات متوفرة لهذه الشبكة حالياً"); return@fetchWifiPackages }
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(network.name)
                        .setItems(items.map { (p,o) -> "${p.name} · ${o.price} ${o.currency} (متوفر: ${p.availableCards})" }.toTypedArray()) { _, which ->
                            val (pkg, offer) = items[which]
                            val quote = offer.quote
                            // A logged-in user with a null quote takes the same branch as a
                            // logged-out user.
                            if (hostRef.appConfig.isLoggedIn && quote != null) {
                                hostRef.setLoading(true)
                                hostRef.apiClient.buyWifiCard(network.id, pkg.id, quote) { buy ->
                                    hostRef.setLoading(false); if (!isAdded) return@buyWifiCard
                                    when (buy) {
                                        is ApiResult.Success -> { hostRef.refreshAccountSilently(); hostRef.openOrderReceipt(buy.data) }
                                        is ApiResult.Error -> hostRef.showMessage(buy.message)
                                    }
                                }
                            } else {
                                hostRef.showMessage("يرجى تسجيل الدخول لإتمام الشراء")
                                hostRef.openAccount()
                            }
                        }
                        .setNegativeButton("إغلاق", null)
                        .show()
                }
                is ApiResult.Error -> hostRef.showMessage(res.message)
            }
        }
    }

    /**
     * Builds rows from a fixed list, uses the api client only to load logos, and passes WhatsApp
     * and row taps back through the two callbacks.
     */
    private class WifiNetworkAdapter(
        private val items: List<WifiNetworkItem>,
        private val apiClient: PhoneCashApiClient,
        private val onWhatsapp: (String) -> Unit,
        private val onClick: (WifiNetworkItem) -> Unit,
    ) : RecyclerView.Adapter<WifiNetworkAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.itemWifiLogo)
            val logoPadding = logo.paddingTop
            val name: TextView = v.findViewById(R.id.itemWifiName)
            val loc: TextView = v.findViewById(R.id.itemWifiLocation)
            val dist: TextView = v.findViewById(R.id.itemWifiDistance)
            val wa: MaterialButton = v.findViewById(R.id.itemWifiWhatsapp)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wifi_network, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            // Only non-blank parts are joined, so a blank locality leaves just the district and no
            // separator.
            holder.loc.text = listOf(item.district, item.locality).filter { it.isNotBlank() }.joinToString("، ")
            // A missing distance shows a fixed label in place of kilometres.
            holder.dist.text = item.distanceKm?.let { "$it كم" } ?: "عرض الباقات"
            // A reused holder starts again from the layout's placeholder and padding.
            holder.logo.setImageResource(R.drawable.bg_icon_pill); holder.logo.setPadding(holder.logoPadding, holder.logoPadding, holder.logoPadding, holder.logoPadding)
            item.logoUrl?.takeIf { it.isNotBlank() }?.let {
                // The bitmap arrives asynchronously, and the padding is removed only when one is
                // returned while the holder still shows this row, so a failed or late load leaves
                // the view unchanged.
                apiClient.fetchBitmap(it) { bmp -> if (bmp != null && holder.bindingAdapterPosition == position) { holder.logo.setPadding(0,0,0,0); holder.logo.setImageBitmap(bmp) } }
            }
            // Visibility is set in both branches because holders are reused, and the click passes
            // the row's URL to onWhatsapp.
            item.whatsappUrl?.takeIf { it.isNotBlank() }?.let { holder.wa.visibility = View.VISIBLE; holder.wa.setOnClickListener { _ -> onWhatsapp(it) } } ?: run { holder.wa.visibility = View.GONE }
            holder.itemView.setOnClickListener { onClick(item) }
        }
        override fun getItemCount(): Int = items.size
    }
}
