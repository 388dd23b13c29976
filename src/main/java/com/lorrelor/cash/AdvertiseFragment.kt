/*
 * Builds a screen for creating and managing ad campaigns. A form collects text fields, a picked
 * image and spinner choices, then posts them through the host's API client. A successful post
 * triggers a reload that redraws the campaign list. Fields on the fragment hold shared state: the
 * Base64 image, the chosen link type, and the placement and currency lists that the spinners index
 * into. `loadCampaigns` replaces those lists from server data and rebuilds the spinners, and each
 * async callback turns the host's loading off, then checks `isAdded` before touching the views.
 */
package com.lorrelor.cash

import android.graphics.Typeface
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID

/**
 * صفحة "الإعلانات":
 * إنشاء حملة إعلانية جديدة (صورة + عنوان/وصف + نوع الرابط + المكان + المدة/المشاهدات +
 * الميزانية بالعملة المختارة)، مع عرض الحملات الحالية وتكلفتها/استردادها/سبب
 * الرفض وإتاحة إلغائها أو حذفها. يُرسل مفتاح الإرسال نفسه حتى ينجح الإنشاء، ثم يُجدَّد.
 */
class AdvertiseFragment : Fragment() {

    /**
     * Stays null until an image is picked and is cleared after a successful submit; submit refuses
     * to send while it is null. NO_WRAP keeps the encoding on a single line.
     */
    private var pickedImageBase64: String? = null
    /**
     * Starts as "url" and changes only through the chip group listener, so an ad sent with no chip
     * touched uses "url".
     */
    private var linkType: String = "url"
    /**
     * Defaults until the first successful load. Submit reads the entry at the spinner's selected
     * position, so this list must keep the same order as the spinner's adapter; `loadCampaigns`
     * builds both from the same list.
     */
    private var placements: List<String> = listOf("all", "home", "service", "external")
    private var currencies: List<String> = listOf("USD", "SYP")
    private var submissionKey = UUID.randomUUID().toString()

    /**
     * Registered as a property initializer, so registration happens while the fragment is created,
     * as the Activity Result API requires. The uri is null when the picker is dismissed without a
     * choice.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val host = nativeHost() ?: return@registerForActivityResult
        if (uri == null) return@registerForActivityResult
        // Open or read failures from `runCatching`, and a null stream, all end as null bytes and
        // get the same message as an oversized file. The whole file is read into memory before the
        // size check.
        val bytes = runCatching { requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        // The limit is 3 * 1024 * 1024 = 3,145,728 bytes; since the test is `>`, a file of exactly
        // that size is accepted.
        if (bytes == null || bytes.size > 3 * 1024 * 1024) {
            host.showMessage("يرجى اختيار صورة صالحة بحجم أقل من 3 ميغابايت")
            return@registerForActivityResult
        }
        pickedImageBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // `view` may be null if the result arrives without a view. Integer division rounds down,
        // e.g. 1,500,000 bytes shows as 1464 KB.
        view?.findViewById<TextView>(R.id.adImageStatusText)?.text = "تم اختيار الصورة (${bytes.size / 1024} KB)"
    }

    /**
     * The `as?` cast yields null when the fragment has no activity or the activity does not
     * implement NativeHost; every caller stops early in that case.
     */
    private fun nativeHost(): NativeHost? = activity as? NativeHost

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_advertise, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a host, no listeners are wired and no list loads.
        val host = nativeHost() ?: return
        // A logged-out user is sent to the account screen, and the return skips all wiring below,
        // so the form stays inert.
        if (!host.appConfig.isLoggedIn) {
            host.showMessage("يرجى تسجيل الدخول لإنشاء وإدارة حملات الإعلان")
            host.openAccount()
            return
        }
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.adsSwipe)
        val placementSpinner = view.findViewById<Spinner>(R.id.adPlacementSpinner)
        val currencySpinner = view.findViewById<Spinner>(R.id.adCurrencySpinner)
        // `checked` lists the checked chip ids; only the first is used, and an empty selection
        // falls back to "url".
        view.findViewById<ChipGroup>(R.id.adLinkTypeGroup).setOnCheckedStateChangeListener { _, checked ->
            linkType = when (checked.firstOrNull()) {
                R.id.chipLinkWhatsapp -> "whatsapp"
                R.id.chipLinkTelegram -> "telegram"
                else -> "url"
            }
        }
        view.findViewById<MaterialButton>(R.id.btnPickAdImage).setOnClickListener {
            pickImage.launch("image/*")
        }
        view.findViewById<MaterialButton>(R.id.btnSubmitAd).setOnClickListener {
            // The title must be non-empty after trimming. Caption and link are sent as trimmed
            // text, so a blank field becomes an empty string, not null.
            val title = view.findViewById<TextInputEditText>(R.id.adTitleInput).text?.toString()?.trim().orEmpty()
            val caption = view.findViewById<TextInputEditText>(R.id.adSubtitleInput).text?.toString()?.trim()
            val linkUrl = view.findViewById<TextInputEditText>(R.id.adLinkUrlInput).text?.toString()?.trim()
            // The budget stays a string and is only checked for emptiness here; it is not parsed
            // as a number.
            val budget = westernNumber(view.findViewById<TextInputEditText>(R.id.adBudgetInput).text?.toString().orEmpty()).trim()
            // Text that does not parse as an Int, such as empty input, becomes 7 days. Zero or
            // negative values pass through unchanged.
            val days = westernNumber(view.findViewById<TextInputEditText>(R.id.adDaysInput).text?.toString().orEmpty()).toIntOrNull() ?: 7
            val cpvInput = westernNumber(view.findViewById<TextInputEditText>(R.id.adCpvInput).text?.toString().orEmpty()).trim()
            // An empty CPV field is sent as null rather than as an empty string.
            val cpv = if (cpvInput.isEmpty()) null else cpvInput
            // `getOrNull` covers positions outside the list, such as -1 when nothing is selected,
            // falling back to "all" and "USD".
            val placement = placements.getOrNull(placementSpinner.selectedItemPosition) ?: "all"
            val currency = currencies.getOrNull(currencySpinner.selectedItemPosition) ?: "USD"
            val image = pickedImageBase64
            if (title.isEmpty() || image == null || budget.isEmpty()) {
                host.showMessage("يرجى إدخال العنوان، الصورة، والميزانية")
                return@setOnClickListener
            }
            host.setLoading(true)
            // Arguments are positional and must match the parameter order of `createAdCampaign`;
            // the current `submissionKey` is sent with each attempt.
            host.apiClient.createAdCampaign(
                title, caption, image, linkType, linkUrl,
                placement, days, null, cpv, currency, budget, submissionKey,
            ) { res ->
                host.setLoading(false)
                if (!isAdded) return@createAdCampaign
                when (res) {
                    is ApiResult.Success -> {
                        submissionKey = UUID.randomUUID().toString()
                        // Only the image, title and subtitle are reset. Link, budget, days and CPV
                        // keep their values for the next ad.
                        pickedImageBase64 = null
                        view.findViewById<TextInputEditText>(R.id.adTitleInput).setText("")
                        view.findViewById<TextInputEditText>(R.id.adSubtitleInput).setText("")
                        view.findViewById<TextView>(R.id.adImageStatusText).text = "تم الإرسال"
                        host.showMessage("تم إرسال الإعلان للمراجعة بنجاح")
                        // Reloads so the new campaign shows in the list.
                        loadCampaigns(view, swipe)
                    }
                    is ApiResult.Error -> host.showMessage(res.message)
                }
            }
        }
        swipe.setOnRefreshListener { loadCampaigns(view, swipe) }
        // First load when the screen opens; the pull-to-refresh listener above repeats it.
        loadCampaigns(view, swipe)
    }

    private fun loadCampaigns(view: View, swipe: SwipeRefreshLayout) {
        val host = nativeHost() ?: return
        // Host loading and the swipe spinner are both switched off in the callback, but only while
        // the fragment is still added.
        host.setLoading(true)
        host.apiClient.fetchAdCampaigns { res ->
            host.setLoading(false)
            if (!isAdded) return@fetchAdCampaigns
            swipe.isRefreshing = false
            when (res) {
                is ApiResult.Success -> {
                    val ads = res.data
                    // Empty server lists fall back to a single entry, so the spinners never end up
                    // empty. These assignments also change which codes submit sends.
                    currencies = ads.currencies.ifEmpty { listOf("USD") }
                    placements = ads.placements.ifEmpty { listOf("all") }
                    view.findViewById<Spinner>(R.id.adCurrencySpinner).adapter = ArrayAdapter(
                        requireContext(), android.R.layout.simple_spinner_dropdown_item, currencies,
                    )
                    // Unknown codes show the "all" label, but the list still holds the real code,
                    // so submit sends that code, not "all".
                    val placementLabels = placements.map {
                        when (it) {
                            "home" -> "الصفحة الرئيسية (home)"
                            "service" -> "صفحات الخدمات (service)"
                            "external" -> "المواقع الخارجية (external)"
                            else -> "جميع الصفحات (all)"
                        }
                    }
                    view.findViewById<Spinner>(R.id.adPlacementSpinner).adapter = ArrayAdapter(
                        requireContext(), android.R.layout.simple_spinner_dropdown_item, placementLabels,
                    )
                    // Each map entry becomes "key: value", joined with " · ". For example, two
                    // entries give "USD: v1 · SYP: v2", and an empty map gives empty parentheses.
                    val minCpvText = ads.minCpv.entries.joinToString(" · ") { (k, v) -> "$k: $v" }
                    view.findViewById<TextView>(R.id.adsPolicyHint).text =
                        "أعلى سعر مشاهدة يظهر أولاً وأكثر · الرسوم ${ads.markup}% · الحد الأدنى للمشاهدة ($minCpvText)"
                    renderCampaigns(view, ads.campaigns, swipe)
                }
                is ApiResult.Error -> host.showMessage(res.message)
            }
        }
    }

    /**
     * Clears the list and builds one card per campaign. The empty-state text shows only when the
     * list is empty.
     */
    private fun renderCampaigns(view: View, items: List<AdCampaignItem>, swipe: SwipeRefreshLayout) {
        val list = view.findViewById<LinearLayout>(R.id.adCampaignsList)
        val empty = view.findViewById<TextView>(R.id.adsEmptyText)
        list.removeAllViews()
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        val ctx = requireContext()
        // If the host is missing here, the list has already been cleared and stays empty.
        val host = nativeHost() ?: return
        items.forEach { c ->
            val card = MaterialCardView(ctx).apply {
                // Radius, stroke and padding are raw pixel values, so their size on screen varies
                // with display density.
                radius = 40f
                strokeWidth = 2
                strokeColor = ContextCompat.getColor(ctx, R.color.pc_stroke)
                setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.pc_surface))
            }
            val cardBody = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 26, 32, 26) }
            // Unrecognised statuses are shown as the raw status string.
            val statusText = when (c.status) {
                "pending" -> "قيد المراجعة"
                "running" -> "قيد العرض"
                "completed" -> "مكتملة"
                "rejected" -> "مرفوضة"
                "paused" -> "متوقفة"
                "cancelled" -> "ملغاة"
                else -> c.status
            }
            cardBody.addView(TextView(ctx).apply {
                text = "${c.title} · $statusText"
                textSize = 15f
                setTextColor(ContextCompat.getColor(ctx, R.color.pc_ink))
                setTypeface(typeface, Typeface.BOLD)
            })
            val limit = c.impressionLimit
            // Without a limit only the count shows, e.g. "120"; with a limit of 500 it shows "120
            // / 500".
            val impressionsText = if (limit != null) "${c.impressionCount} / $limit" else "${c.impressionCount}"
            cardBody.addView(TextView(ctx).apply {
                text = "التكلفة: ${c.totalPrice} ${c.currency} · $impressionsText مشاهدة · ${c.placement}" +
                    (c.refundedAmount?.let { " · مسترد: $it ${c.currency}" } ?: "")
                textSize = 12.5f
                setTextColor(ContextCompat.getColor(ctx, R.color.pc_muted))
                setPadding(0, 6, 0, 0)
            })
            val rejectionReason = c.rejectionReason
            // A null or blank reason adds no row.
            if (!rejectionReason.isNullOrBlank()) {
                cardBody.addView(TextView(ctx).apply {
                    text = "سبب الرفض: $rejectionReason"
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(ctx, R.color.pc_rose))
                    setPadding(0, 6, 0, 0)
                })
            }
            // The actions row is added only when at least one action is allowed.
            if (c.canCancel || c.canDelete) {
                val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, 14, 0, 0) }
                if (c.canCancel) {
                    // The three-argument constructor passes the outlined style attribute, so the
                    // button takes the outlined look.
                    actions.addView(MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                        text = "إلغاء الحملة"
                        setOnClickListener {
                            host.setLoading(true)
                            // On success the whole list is fetched again rather than updated in
                            // place, so the card reflects the server's new status.
                            host.apiClient.cancelAdCampaign(c.id) { r ->
                                host.setLoading(false)
                                if (!isAdded) return@cancelAdCampaign
                                when (r) {
                                    is ApiResult.Success -> loadCampaigns(view, swipe)
                                    is ApiResult.Error -> host.showMessage(r.message)
                                }
                            }
                        }
                    })
                }
                if (c.canDelete) {
                    actions.addView(MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                        text = "حذف"
                        setTextColor(ContextCompat.getColor(ctx, R.color.pc_rose))
                        setOnClickListener {
                            host.setLoading(true)
                            // Delete follows the same flow: loading on, then a full reload on
                            // success or a message on error.
                            host.apiClient.deleteAdCampaign(c.id) { r ->
                                host.setLoading(false)
                                if (!isAdded) return@deleteAdCampaign
                                when (r) {
                                    is ApiResult.Success -> loadCampaigns(view, swipe)
                                    is ApiResult.Error -> host.showMessage(r.message)
                                }
                            }
                        }
                    })
                }
                cardBody.addView(actions)
            }
            card.addView(cardBody)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The bottom margin spaces the cards apart; it is in pixels like the other sizes.
            params.bottomMargin = 20
            list.addView(card, params)
        }
    }
}
