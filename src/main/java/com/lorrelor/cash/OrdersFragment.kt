/*
 * Shows the logged-in user's order history and opens a receipt for a tapped order, all through the
 * hosting `NativeHost` activity. `onViewCreated` first checks login and sends logged-out users to
 * the account screen. Otherwise it defines `load`, which fetches orders and binds a fresh
 * `OrdersAdapter`. Row taps come back through the adapter's `onClick` lambda, which fetches that
 * order's receipt and hands it to the host. Each request turns the host's loading indicator on
 * before it starts and off when its callback runs, and pull-to-refresh simply calls `load` again.
 */
package com.lorrelor.cash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Order history: list of the user's orders, tap one to open its receipt.
 * Requires login. Pull-to-refresh.
 */
class OrdersFragment : Fragment() {

    /**
     * Re-evaluated on every access by casting the current activity, so it is null when detached or
     * when the activity is not a `NativeHost`.
     */
    private val host: NativeHost? get() = activity as? NativeHost

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_orders, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val host = host ?: return
        // Logged-out users get a message and are sent to the account screen, and the list is never
        // set up.
        if (!host.appConfig.isLoggedIn) {
            host.showMessage("يرجى تسجيل الدخول لعرض طلباتك")
            host.openAccount()
            return
        }

        val recycler = view.findViewById<RecyclerView>(R.id.ordersRecycler)
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.ordersSwipe)
        val emptyView = view.findViewById<TextView>(R.id.ordersEmptyText)

        recycler.layoutManager = LinearLayoutManager(requireContext())

        // A local function so the first load and every swipe refresh share one path; each
        // successful call replaces the adapter.
        fun load() {
            host.setLoading(true)
            host.apiClient.fetchOrders { result ->
                // Both spinners are cleared before branching, so they stop on success and on error
                // alike; the host's is cleared even when the screen was left.
                host.setLoading(false)
                if (!isAdded) return@fetchOrders
                swipe.isRefreshing = false
                when (result) {
                    is ApiResult.Success -> {
                        // An empty result still sets an adapter with zero rows and only toggles
                        // the empty text.
                        emptyView.visibility = if (result.data.isEmpty()) View.VISIBLE else View.GONE
                        // The lambda captures `host`, so a tap starts its own loading cycle and
                        // looks the receipt up by the row's order number.
                        recycler.adapter = OrdersAdapter(result.data) { item ->
                            host.setLoading(true)
                            host.apiClient.fetchOrderReceipt(item.orderNumber) { detail ->
                                host.setLoading(false)
                                if (!isAdded) return@fetchOrderReceipt
                                when (detail) {
                                    is ApiResult.Success -> host.openOrderReceipt(detail.data)
                                    is ApiResult.Error -> host.showMessage(detail.message)
                                }
                            }
                        }
                    }
                    is ApiResult.Error -> host.showMessage(result.message)
                }
            }
        }
        swipe.setOnRefreshListener { load() }
        load()
    }

    private class OrdersAdapter(
        private val items: List<OrderItemSummary>,
        private val onClick: (OrderItemSummary) -> Unit
    ) : RecyclerView.Adapter<OrdersAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.itemOrderTitle)
            val meta: TextView = v.findViewById(R.id.itemOrderMeta)
            val status: TextView = v.findViewById(R.id.itemOrderStatus)
            val price: TextView = v.findViewById(R.id.itemOrderPrice)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_order_row, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val o = items[position]
            holder.title.text = o.productName
            // A null `createdAt` becomes empty, so a row without a date still shows its order
            // number followed by the separator.
            holder.meta.text = "${o.orderNumber} · ${o.createdAt.orEmpty()}"
            // Unknown statuses fall through and are shown as their raw value, while "processing"
            // and "pending" share one label.
            holder.status.text = when (o.status) {
                "fulfilled" -> "مكتمل"
                "processing" -> "قيد التنفيذ"
                "pending" -> "قيد التنفيذ"
                "refunded" -> "مسترد"
                else -> o.status
            }
            holder.price.text = "${o.totalPrice} ${o.currency}"
            // The listener captures this row's item, so recycled holders always report the item
            // they were last bound to.
            holder.itemView.setOnClickListener { onClick(o) }
        }
        override fun getItemCount() = items.size
    }
}
