/*
 * Shows the Wi-Fi networks linked to the signed-in account and lets the user add packages and
 * upload cards for them. On view creation it sends logged-out users to openAccount; otherwise it
 * fetches networks through the host activity's API client, and pull-to-refresh repeats that fetch.
 * Each successful fetch rebuilds the whole card list, and both dialogs call loadVendor again after
 * a successful request so the shown counts follow the server. Every API callback first checks
 * isAdded because the response can arrive after the fragment is detached, and host is read through
 * a safe cast, so without a NativeHost activity the loads and dialog actions do nothing.
 */
package com.lorrelor.cash

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class WifiVendorFragment : Fragment() {

    /**
     * Re-evaluated on each access, so it is null whenever the fragment is detached or the activity
     * does not implement NativeHost.
     */
    private val host: NativeHost? get() = activity as? NativeHost

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_wifi_vendor, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val h = host ?: return
        // A logged-out user gets neither the refresh listener nor the first load; the method
        // returns right after openAccount.
        if (!h.appConfig.isLoggedIn) {
            h.openAccount()
            return
        }

        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.wifiVendorSwipe)
        // Refresh captures the same view and swipe, so it reruns exactly the initial load.
        swipe.setOnRefreshListener { loadVendor(view, swipe) }

        loadVendor(view, swipe)
    }

    private fun loadVendor(view: View, swipe: SwipeRefreshLayout) {
        val h = host ?: return
        // Loading stays on until the callback runs, where it is cleared together with the refresh
        // spinner.
        h.setLoading(true)
        h.apiClient.fetchWifiVendorNetworks { result ->
            // Both indicators are reset before branching, so an error leaves them off too.
            h.setLoading(false)
            if (!isAdded) return@fetchWifiVendorNetworks
            swipe.isRefreshing = false
            // Success rebuilds the list from result.data; Error only shows its message and leaves
            // the cards already on screen.
            when (result) {
                is ApiResult.Success -> renderNetworks(view, result.data, swipe)
                is ApiResult.Error -> h.showMessage(result.message)
            }
        }
    }

    private fun renderNetworks(view: View, networks: List<WifiVendorNetworkItem>, swipe: SwipeRefreshLayout) {
        val container = view.findViewById<LinearLayout>(R.id.wifiVendorContainer)
        // Clearing first makes each reload replace the previous cards instead of appending to
        // them.
        container.removeAllViews()
        val ctx = requireContext()
        host ?: return

        // An empty list shows a single muted notice that no networks are linked to the account,
        // and no cards.
        if (networks.isEmpty()) {
            container.addView(TextView(ctx).apply {
                text = "لا توجد شبكات واي فاي مرتبطة بحسابك حالياً"
                setTextColor(ContextCompat.getColor(ctx, R.color.pc_muted))
                setPadding(16, 24, 16, 24)
            })
            return
        }

        // One card per network, holding a header, an add-package button and one tile per package.
        networks.forEach { net ->
            MaterialCardView(ctx).apply {
                // Radius, stroke, paddings and margins here are raw pixel values, not dp.
                radius = 40f
                strokeWidth = 2
                strokeColor = ContextCompat.getColor(ctx, R.color.pc_stroke)
                setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.pc_surface))

                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(34, 28, 34, 28)

                    addView(TextView(ctx).apply {
                        // Inactive networks get a suffix meaning stopped; active ones show the
                        // bare name.
                        text = net.name + if (net.isActive) "" else " (موقفة)"
                        textSize = 16.5f
                        setTextColor(ContextCompat.getColor(ctx, R.color.pc_ink))
                        setTypeface(typeface, Typeface.BOLD)
                    })
                    addView(TextView(ctx).apply {
                        // The escaped dollar prints a literal $ before the USD figure, e.g.
                        // earningsUsd 12.5 shows as $12.5 USD.
                        text = "${net.district}، ${net.locality} · الأرباح: \$${net.earningsUsd} USD · ${net.earningsSyp} SYP"
                        textSize = 12.5f
                        setTextColor(ContextCompat.getColor(ctx, R.color.pc_emerald))
                        setPadding(0, 6, 0, 12)
                    })

                    addView(MaterialButton(ctx).apply {
                        text = "+ إضافة باقة جديدة"
                        setBackgroundColor(ContextCompat.getColor(ctx, R.color.pc_cyan))
                        // The listener captures net, view and swipe so a saved package can reload
                        // this same screen.
                        setOnClickListener { openAddPackageDialog(net, view, swipe) }
                    })

                    // Each package tile is added to the card's inner vertical layout, 16 px below
                    // the previous child.
                    net.packages.forEach { pkg ->
                        val pkgView = LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            setBackgroundResource(R.drawable.bg_service_tile)
                            setPadding(24, 18, 24, 18)
                        }
                        pkgView.addView(TextView(ctx).apply {
                            text = "${pkg.name} (${pkg.allowance})"
                            textSize = 14f
                            setTextColor(ContextCompat.getColor(ctx, R.color.pc_ink))
                            setTypeface(typeface, Typeface.BOLD)
                        })
                        pkgView.addView(TextView(ctx).apply {
                            // Available, sold and disabled card counts are shown as the package
                            // reports them.
                            text = "متوفر: ${pkg.availableCards} · مباع: ${pkg.soldCards} · معطل: ${pkg.disabledCards}"
                            textSize = 12f
                            setTextColor(ContextCompat.getColor(ctx, R.color.pc_muted))
                            setPadding(0, 4, 0, 8)
                        })
                        // The three-argument constructor applies the outlined style, setting the
                        // upload action apart from the filled add button.
                        pkgView.addView(MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                            text = "رفع بطاقات (CSV / أسطر)"
                            setOnClickListener { openImportCardsDialog(net, pkg, view, swipe) }
                        })

                        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        lp.topMargin = 16
                        addView(pkgView, lp)
                    }
                })
            }.also {
                // Cards are appended full width with 22 px below each one.
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                lp.bottomMargin = 22
                container.addView(it, lp)
            }
        }
    }

    private fun openAddPackageDialog(net: WifiVendorNetworkItem, rootView: View, swipe: SwipeRefreshLayout) {
        val ctx = requireContext()
        // Fields are built in code and stacked in this order; the save handler reads them
        // directly.
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(44, 20, 44, 10)
        }
        val name = EditText(ctx).apply { hint = "اسم الباقة (مثال: 5GB)" }
        val allowance = EditText(ctx).apply { hint = "الحصة (مثال: 5 GB)" }
        // The numeric keyboard limits typing but not content, so the handler still parses and
        // falls back.
        val validDays = EditText(ctx).apply {
            hint = "الصلاحية بالأيام (مثال: 30)"
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val priceUsd = EditText(ctx).apply {
            hint = "السعر بالدولار (اختياري)"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val priceSyp = EditText(ctx).apply {
            hint = "السعر بالليرة (اختياري)"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        listOf(name, allowance, validDays, priceUsd, priceSyp).forEach {
            content.addView(it)
        }

        // Dialog buttons dismiss when tapped, so the checks below report problems through
        // showMessage rather than keeping the dialog open.
        MaterialAlertDialogBuilder(ctx)
            .setTitle("باقة جديدة · ${net.name}")
            .setView(content)
            .setPositiveButton("حفظ") { _, _ ->
                val h = host ?: return@setPositiveButton
                val pName = name.text.toString().trim()
                val pAllowance = allowance.text.toString().trim()
                // Blank or unparsable input after westernNumber defaults to 30 days, e.g. empty
                // gives 30 and 7 gives 7.
                val pValidDays = westernNumber(validDays.text.toString()).toIntOrNull() ?: 30
                // Prices stay strings and are never parsed here; an empty field becomes null and
                // is passed to the API as null.
                val pPriceUsd = westernNumber(priceUsd.text.toString()).trim().takeIf { it.isNotEmpty() }
                val pPriceSyp = westernNumber(priceSyp.text.toString()).trim().takeIf { it.isNotEmpty() }
                // Name, allowance and at least one of the two prices are required
                if (pName.isEmpty() || pAllowance.isEmpty() || (pPriceUsd == null && pPriceSyp == null)) {
                    h.showMessage("يرجى تعبئة الاسم والحصة وسعر واحد على الأقل")
                    return@setPositiveButton
                }
                // On success the server's returned text is shown and the whole screen is fetched
                // again.
                h.setLoading(true)
                h.apiClient.createWifiVendorPackage(net.id, pName, pAllowance, pValidDays, pPriceUsd, pPriceSyp) { res ->
                    h.setLoading(false)
                    if (!isAdded) return@createWifiVendorPackage
                    when (res) {
                        is ApiResult.Success -> {
                            h.showMessage(res.data)
                            // Reload uses the captured root view and swipe, so the new package
                            // tile and its counts appear.
                            loadVendor(rootView, swipe)
                        }
                        is ApiResult.Error -> h.showMessage(res.message)
                    }
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun openImportCardsDialog(net: WifiVendorNetworkItem, pkg: WifiVendorPackageItem, rootView: View, swipe: SwipeRefreshLayout) {
        val ctx = requireContext()
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(44, 20, 44, 10)
        }
        // Expects one username,password pair per line, as the hint says.
        val cardsInput = EditText(ctx).apply {
            hint = "username,password (سطر لكل بطاقة)"
            minLines = 5
            // Forced left-to-right so the comma-separated lines read in typing order whatever the
            // surrounding layout direction.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        content.addView(cardsInput)

        MaterialAlertDialogBuilder(ctx)
            .setTitle("استيراد بطاقات · ${pkg.name}")
            .setView(content)
            .setPositiveButton("رفع") { _, _ ->
                val h = host ?: return@setPositiveButton
                // Only outer whitespace is trimmed; the lines go to the API as one raw string,
                // with no splitting here.
                val raw = cardsInput.text.toString().trim()
                // Empty input closes the dialog with no request and no message.
                if (raw.isEmpty()) return@setPositiveButton
                h.setLoading(true)
                // Both network and package ids are sent so the cards are attached to this package.
                h.apiClient.importWifiVendorCards(net.id, pkg.id, raw) { res ->
                    h.setLoading(false)
                    if (!isAdded) return@importWifiVendorCards
                    when (res) {
                        is ApiResult.Success -> {
                            h.showMessage(res.data)
                            // Reloading refreshes the available count shown on the package tile.
                            loadVendor(rootView, swipe)
                        }
                        is ApiResult.Error -> h.showMessage(res.message)
                    }
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }
}
