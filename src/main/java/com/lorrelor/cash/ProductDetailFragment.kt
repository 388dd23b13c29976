/*
 * Shows one catalog product, fetched by the slug passed through newInstance, and lets the user
 * pick a variant, fill its input fields and place an order. onViewCreated requests the product
 * from the host activity's API client. bindProduct then fills the layout, builds one radio button
 * per variant and one text input per field schema, and keeps the inputs in fieldInputs, keyed by
 * schema key, and the product in loadedProduct. submitPurchase reads that shared state back, so it
 * does nothing until a product has been bound. All host services come from the activity, and only
 * when it implements NativeHost.
 */
package com.lorrelor.cash

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ProductDetailFragment : Fragment() {
    /**
     * Empty when no argument was supplied, and it is still passed to fetchProductDetail unchanged.
     */
    private var slug: String = ""
    /**
     * Set only by bindProduct; submitPurchase returns silently while it is null.
     */
    private var loadedProduct: ProductItem? = null
    /**
     * Rebuilt on every bind; submitPurchase looks up each schema's value here by key, so if two
     * schemas share a key only the last input is reachable.
     */
    private val fieldInputs = mutableMapOf<String, TextInputEditText>()

    /**
     * Null when the fragment is detached or the activity does not implement NativeHost, and in
     * that case loading and purchase both stop early.
     */
    private val nativeHost: NativeHost? get() = activity as? NativeHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        slug = arguments?.getString(ARG_SLUG).orEmpty()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_product_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a host nothing is fetched and the layout stays unbound.
        val host = nativeHost ?: return
        host.setLoading(true)
        host.apiClient.fetchProductDetail(slug) { result ->
            host.setLoading(false)
            // The isAdded guard drops responses that arrive after the fragment has left its
            // activity, before they touch the views; the host's indicator is cleared first.
            if (!isAdded) return@fetchProductDetail
            when (result) {
                is ApiResult.Success -> bindProduct(view, result.data)
                is ApiResult.Error -> host.showMessage(result.message)
            }
        }
    }

    private fun bindProduct(view: View, product: ProductItem) {
        loadedProduct = product

        // Only the exact value "automated" selects the first badge text; any other fulfillment
        // type gets the second.
        view.findViewById<TextView>(R.id.detailBadge).text = if (product.fulfillmentType == "automated") {
            "⚡ تسليم فوري عبر API"
        } else {
            "🔐 تسليم آمن ومشفّر"
        }
        view.findViewById<TextView>(R.id.detailTitle).text = product.nameAr
        val descView = view.findViewById<TextView>(R.id.detailDescription)
        // A blank description or blank notes hide their view instead of leaving empty space.
        if (product.description.isNotBlank()) {
            descView.text = product.description
            descView.visibility = View.VISIBLE
        } else {
            descView.visibility = View.GONE
        }

        val notesView = view.findViewById<TextView>(R.id.detailPurchaseNotes)
        if (product.purchaseNotesAr.isNotBlank()) {
            notesView.text = product.purchaseNotesAr
            notesView.visibility = View.VISIBLE
        } else {
            notesView.visibility = View.GONE
        }

        val variantGroup = view.findViewById<RadioGroup>(R.id.detailVariantGroup)
        // Cleared first so that binding again does not add a second set of buttons.
        variantGroup.removeAllViews()
        var firstAvailable = -1
        product.variants.forEach { variant ->
            val warrantyText = when {
                !variant.hasWarranty -> ""
                (variant.warrantyDays ?: 0) > 0 -> " · ضمان ${variant.warrantyDays} يوم"
                variant.hasWarranty -> " · مع ضمان"
                else -> ""
            }
            val featuredTag = if (variant.isFeatured) " ★" else ""
            val radio = RadioButton(requireContext()).apply {
                id = View.generateViewId()
                // The variant id is stored in the tag so submitPurchase can read it back from the
                // checked button.
                tag = variant.id
                text = "${variant.name}$featuredTag  —  ${variant.price} ${variant.currency}$warrantyText${if (!variant.inStock) " (غير متوفر)" else ""}"
                // Out-of-stock variants are still listed but cannot be selected, and their label
                // gets an extra marker.
                isEnabled = variant.inStock
                setTextColor(ContextCompat.getColor(requireContext(), R.color.pc_ink))
                setPadding(12, 18, 12, 18)
            }
            variantGroup.addView(radio)
            // Records only the first in-stock variant; if none is in stock, nothing is preselected
            // and purchase asks the user to choose.
            if (variant.inStock && firstAvailable == -1) firstAvailable = radio.id
        }
        if (firstAvailable != -1) variantGroup.check(firstAvailable)

        val fieldsContainer = view.findViewById<LinearLayout>(R.id.detailFieldsContainer)
        fieldsContainer.removeAllViews()
        fieldInputs.clear()

        val tgLookupStatus = view.findViewById<TextView>(R.id.detailTelegramLookupStatus)
        tgLookupStatus.visibility = View.GONE

        product.requiredFields.forEach { schema ->
            val til = TextInputLayout(
                requireContext(),
                null,
                com.google.android.material.R.style.Widget_Material3_TextInputLayout_OutlinedBox,
            ).apply {
                // Required fields get an asterisk, and optional ones get a suffix that marks them
                // optional.
                hint = schema.labelAr + if (schema.required) " *" else " (اختياري)"
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // The margin is in raw pixels, not dp.
                    topMargin = 20
                }
            }
            val input = TextInputEditText(til.context).apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.pc_ink))
                // Schema types other than "email" and "number" fall back to plain text.
                inputType = when (schema.type) {
                    "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    "number" -> InputType.TYPE_CLASS_NUMBER
                    else -> InputType.TYPE_CLASS_TEXT
                }
            }
            
            // Bind lookup for Telegram fields
            if (product.productType.startsWith("telegram") && (schema.key.contains("username") || schema.key.contains("telegram"))) {
                // Each edit trims whitespace and strips leading @ signs, so "@abcd" becomes "abcd"
                // and triggers a lookup, while anything shorter than four characters hides the
                // status line without sending a request.
                input.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        val uname = s?.toString()?.trim()?.trimStart('@') ?: ""
                        if (uname.length >= 4) {
                            // Each qualifying change sends its own lookup, and the status line
                            // shows only the response for the name still in the field; it is
                            // visible only when the account was found.
                            nativeHost?.apiClient?.lookupTelegram(uname) { res ->
                                if (!isAdded || input.text?.toString()?.trim()?.trimStart('@') != uname) return@lookupTelegram
                                if (res is ApiResult.Success && res.data.found) {
                                    // Falls back to the username when the lookup returned no
                                    // display name.
                                    tgLookupStatus.text = "✓ تم التحقق من حساب تيليجرام: ${res.data.name ?: res.data.username}"
                                    tgLookupStatus.visibility = View.VISIBLE
                                } else {
                                    tgLookupStatus.visibility = View.GONE
                                }
                            }
                        } else {
                            tgLookupStatus.visibility = View.GONE
                        }
                    }
                })
            }

            til.addView(input)
            fieldsContainer.addView(til)
            fieldInputs[schema.key] = input
        }

        view.findViewById<MaterialButton>(R.id.detailBuyBtn).setOnClickListener {
            // The listener is set again on every bind, so it always reads the current variant
            // group.
            submitPurchase(variantGroup)
        }
    }

    private fun submitPurchase(variantGroup: RadioGroup) {
        val host = nativeHost ?: return
        val product = loadedProduct ?: return
        // Guests are sent to the account screen instead of ordering.
        if (!host.appConfig.isLoggedIn) {
            host.showMessage("يرجى تسجيل الدخول لإتمام الشراء")
            host.openAccount()
            return
        }
        // checkedRadioButtonId is -1 when nothing is checked, so the lookup gives null and the
        // variant check below fails.
        val checkedButton = variantGroup.findViewById<RadioButton>(variantGroup.checkedRadioButtonId)
        val variantId = checkedButton?.tag as? Long
        if (variantId == null) {
            host.showMessage("يرجى اختيار باقة متوفرة")
            return
        }
        val fields = mutableMapOf<String, String>()
        // The return inside this inline forEach leaves submitPurchase at the first required field
        // that is empty after trimming; optional empty fields are left out of the map rather than
        // sent as empty strings.
        product.requiredFields.forEach { schema ->
            val value = fieldInputs[schema.key]?.text?.toString()?.trim().orEmpty()
            if (schema.required && value.isEmpty()) {
                host.showMessage("يرجى تعبئة: ${schema.labelAr}")
                return
            }
            if (value.isNotEmpty()) fields[schema.key] = value
        }
        host.setLoading(true)
        host.apiClient.placeCatalogOrder(
            product.slug,
            variantId,
            fields,
        ) { result ->
            host.setLoading(false)
            if (!isAdded) return@placeCatalogOrder
            when (result) {
                is ApiResult.Success -> {
                    // On success the account data is refreshed before the receipt for the returned
                    // order is shown.
                    host.refreshAccountSilently()
                    host.openOrderReceipt(result.data)
                }
                is ApiResult.Error -> host.showMessage(result.message)
            }
        }
    }

    companion object {
        /**
         * Bundle key shared by newInstance and onCreate.
         */
        private const val ARG_SLUG = "arg_slug"

        /**
         * Passes the slug through arguments so it is still available if the fragment is recreated.
         */
        fun newInstance(slug: String) = ProductDetailFragment().apply {
            arguments = Bundle().apply { putString(ARG_SLUG, slug) }
        }
    }
}
