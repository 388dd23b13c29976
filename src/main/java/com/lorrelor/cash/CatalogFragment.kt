/*
 * Shows a searchable list of products for one service, fetched through the hosting activity. The
 * service slug is stored in arguments by newInstance and read back in onCreate. onViewCreated
 * wires the views and calls loadProducts, which pull-to-refresh also calls. A successful result
 * replaces allProducts and renders it unfiltered. Each change to the search field refilters that
 * cached list locally without fetching again, and tapping a card passes its slug and Arabic name
 * to the host.
 */
package com.lorrelor.cash

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale

class CatalogFragment : Fragment() {

    companion object {
        private const val ARG_SERVICE = "arg_service"

        fun newInstance(service: String): CatalogFragment {
            return CatalogFragment().apply {
                arguments = Bundle().apply { putString(ARG_SERVICE, service) }
            }
        }
    }

    /**
     * Used when no argument was given or the stored string is null.
     */
    private var serviceSlug: String = "subscriptions"
    private var allProducts: List<ProductItem> = emptyList()

    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var emptyText: TextView

    // Fragment already has a final getHost(), so the activity host gets its own name.
    private fun getNativeHost(): NativeHost? = activity as? NativeHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceSlug = arguments?.getString(ARG_SERVICE) ?: "subscriptions"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_catalog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recycler = view.findViewById(R.id.catalogRecycler)
        swipe = view.findViewById(R.id.catalogSwipe)
        emptyText = view.findViewById(R.id.catalogEmptyText)
        val input = view.findViewById<TextInputEditText>(R.id.catalogSearchInput)

        recycler.layoutManager = LinearLayoutManager(requireContext())
        swipe.setOnRefreshListener { loadProducts() }

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterAndRender(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        loadProducts()
    }

    private fun loadProducts() {
        // When the activity is not a NativeHost, the load is skipped entirely, so a
        // pull-to-refresh indicator is not cleared on this path.
        val host = getNativeHost() ?: return
        host.setLoading(true)
        // The callback can arrive after the fragment is detached; the isAdded check drops it then,
        // before any of the fragment's views are touched.
        host.apiClient.fetchProducts(serviceSlug) { result ->
            host.setLoading(false)
            if (!isAdded) return@fetchProducts
            swipe.isRefreshing = false
            when (result) {
                is ApiResult.Success -> {
                    allProducts = result.data
                    // Renders with the text already in the search field, so a refresh keeps the
                    // shown products matching it.
                    filterAndRender(view?.findViewById<TextInputEditText>(R.id.catalogSearchInput)?.text?.toString().orEmpty())
                }
                is ApiResult.Error -> {
                    // On error the previous adapter and its list stay in place; the message
                    // appears both in the empty-state text and through the host.
                    emptyText.text = result.message
                    emptyText.visibility = View.VISIBLE
                    host.showMessage(result.message)
                }
            }
        }
    }

    private fun filterAndRender(query: String) {
        // Matching is a case-insensitive substring test on both names; for example, " Net "
        // becomes "net" and matches the name "Netflix". Locale.ROOT keeps lowercasing independent
        // of the device locale.
        val q = query.trim().lowercase(Locale.ROOT)
        val filtered = if (q.isEmpty()) {
            allProducts
        } else {
            allProducts.filter {
                it.nameAr.lowercase(Locale.ROOT).contains(q) || it.name.lowercase(Locale.ROOT).contains(q)
            }
        }

        emptyText.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        // Builds a new adapter for every render instead of updating the old one.
        recycler.adapter = ProductAdapter(filtered) { product ->
            getNativeHost()?.openProductDetail(product.slug, product.nameAr)
        }
    }

    private class ProductAdapter(
        private val items: List<ProductItem>,
        private val onClick: (ProductItem) -> Unit,
    ) : RecyclerView.Adapter<ProductAdapter.VH>() {

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.itemProductTitle)
            val meta: TextView = view.findViewById(R.id.itemProductMeta)
            val price: TextView = view.findViewById(R.id.itemProductPrice)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_product_card, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = items[position]
            holder.title.text = p.nameAr
            // Any fulfillmentType other than exactly "automated" gets the stock/manual label.
            val fulfill = if (p.fulfillmentType == "automated") "تسليم API فوري" else "مخزون / يدوي"
            holder.meta.text = "$fulfill · ${p.variants.size} خيار"
            val firstVariant = p.variants.firstOrNull()
            // Only the first variant's price is shown; a product with no variants shows a dash.
            holder.price.text = firstVariant?.let { "${it.price} ${it.currency}" } ?: "—"
            // Set on every bind, so a recycled holder always reports the item it currently shows.
            holder.itemView.setOnClickListener { onClick(p) }
        }

        override fun getItemCount(): Int = items.size
    }
}
