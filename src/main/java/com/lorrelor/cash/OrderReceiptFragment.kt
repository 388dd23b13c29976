/*
 * Shows one order's receipt: order number, title, a localized status with the price, an optional
 * Wi-Fi card, tap-to-copy delivery rows and, for pending virtual numbers, refresh and cancel
 * actions with background polling. newInstance places the order in a companion field, and the
 * saved state carries it when the framework re-creates the fragment. onViewCreated takes it and
 * calls bindOrder, which redraws the whole screen. bindOrder runs again
 * whenever a refresh or cancel returns an updated order. bindOrder first clears any queued poll
 * and only queues a new one while the order is still a pending or processing virtual number, so at
 * most one poll is waiting. Every network callback checks isAdded before it touches views.
 */
package com.lorrelor.cash

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream
import kotlin.io.use

class OrderReceiptFragment : Fragment() {
    /**
     * Looked up from the activity on each access. It is null when the fragment is detached, so
     * calls made through host? are skipped.
     */
    private val host: NativeHost?
        get() = activity as? NativeHost

    /**
     * The order currently shown. It is kept on the instance so a recreated view rebinds it without
     * needing the companion field again.
     */
    private var order: OrderItemSummary? = null
    /**
     * Bound to the main looper, so the poll runnable runs on the UI thread where the views can be
     * updated.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the single queued poll, if there is one. stopAutoPoll removes it and sets this back to
     * null.
     */
    private var pollRunnable: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_receipt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // An order already held wins, then one saved before the fragment was re-created, then the
        // companion field. The field is then cleared, so a later fragment cannot pick up this
        // order by mistake.
        order = order ?: savedInstanceState?.getSerializable(ORDER) as? OrderItemSummary ?: pendingOrderArg
        pendingOrderArg = null
        // When no order is available, the layout keeps its inflated defaults and no polling
        // starts.
        order?.let { bindOrder(view, it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        order?.let { outState.putSerializable(ORDER, it) }
    }

    override fun onDestroyView() {
        // Removes the queued poll so it cannot fire after the view is gone.
        stopAutoPoll()
        super.onDestroyView()
    }

    private fun stopAutoPoll() {
        pollRunnable?.let { pollHandler.removeCallbacks(it) }
        pollRunnable = null
    }

    private fun bindOrder(view: View, item: OrderItemSummary) {
        // Each rebind cancels the previous poll first. Without this, every poll result would add
        // one more runnable, each holding an older view and item.
        stopAutoPoll()
        view.findViewById<TextView>(R.id.receiptOrderNumber).text = item.orderNumber
        view.findViewById<TextView>(R.id.receiptTitle).text = item.productName
        
        // Pending and processing share one label. Any unknown status is shown as its raw value.
        val arStatus = when(item.status) {
            "pending" -> "قيد التنفيذ"
            "processing" -> "قيد التنفيذ"
            "fulfilled" -> "مكتمل"
            "refunded" -> "مسترد"
            else -> item.status
        }
        // For example, a fulfilled order with total 10 in USD and no reference shows "<label> · 10
        // USD". A reference "R1" adds " · R1" to the end.
        view.findViewById<TextView>(R.id.receiptMeta).text = "$arStatus · ${item.totalPrice} ${item.currency}${item.providerReference?.let { " · $it" } ?: ""}"

        val wifiCardView = view.findViewById<View>(R.id.receiptWifiVisualCard)
        val wifiCard = item.wifiCard
        // The card appears only when the order is fulfilled and carries Wi-Fi card data. A
        // refunded order that has a card hides it.
        if (wifiCard != null && item.status == "fulfilled") {
            wifiCardView.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.wifiCardNetworkText).text = wifiCard.networkName
            view.findViewById<TextView>(R.id.wifiCardPackageText).text =
                "${wifiCard.packageName} · ${wifiCard.allowance}${wifiCard.validDays?.let { " · $it يوم" } ?: ""}"
            view.findViewById<TextView>(R.id.wifiCardCredentialsText).text =
                "اسم المستخدم: ${wifiCard.username}\n" +
                    "كلمة المرور: ${wifiCard.password}\n" +
                    "رقم الطلب: ${item.orderNumber}" +
                    (wifiCard.purchasedAt?.let { "\nتاريخ الشراء: $it" } ?: "")
            val logoView = view.findViewById<ImageView>(R.id.wifiCardBrandLogo)
            if (!wifiCard.logoUrl.isNullOrBlank()) {
                // The logo loads asynchronously and is applied only if the fragment is still
                // added. A blank URL or a missing client leaves the layout's default image.
                host?.apiClient?.fetchBitmap(wifiCard.logoUrl) { bitmap ->
                    if (isAdded && bitmap != null) {
                        logoView.setImageBitmap(bitmap)
                    }
                }
            }
            // The listener is replaced on each bind and captures this bind's view and order
            // number.
            view.findViewById<MaterialButton>(R.id.btnShareWifiCard).setOnClickListener {
                shareWifiCardImage(view, item.orderNumber)
            }
        } else {
            wifiCardView.visibility = View.GONE
        }

        // Add copy blocks for delivery content
        val deliveryContainer = view.findViewById<LinearLayout>(R.id.receiptDeliveryContainer)
        // The container is cleared on each bind, so repeated refreshes do not stack duplicate
        // rows.
        deliveryContainer.removeAllViews()
        // Known keys get a localized label. Any other key is shown as-is, both for delivery fields
        // and for customer inputs.
        val labelsAr = mapOf(
            "email" to "البريد الإلكتروني (Email)",
            "password" to "كلمة المرور (Password)",
            "authenticator_code" to "كود Google Authenticator (2FA)",
            "account_id" to "معرّف الحساب / CDK",
            "notes" to "ملاحظات التفعيل",
            "raw" to "بيانات التسليم",
            "phone" to "الرقم المخصص",
            "code" to "كود التفعيل SMS",
            "username" to "اسم المستخدم",
            "pin" to "رمز البطاقة PIN",
            "serial" to "الرقم التسلسلي"
        )
        item.delivery.forEach { (key, value) ->
            val label = labelsAr[key] ?: key
            addCopyRow(deliveryContainer, label, value)
        }
        // Customer inputs get a prefix around their label to tell them apart from the delivered
        // values listed above.
        item.customerInputs.forEach { (key, value) ->
            val label = labelsAr[key] ?: key
            addCopyRow(deliveryContainer, "بيانات مرسلة ($label)", value)
        }
        // The failure reason is shown only while the order is not fulfilled.
        if (item.failureReason != null && item.status != "fulfilled") {
            addCopyRow(deliveryContainer, "ملاحظة الحالة", item.failureReason)
        }

        val virtualActions = view.findViewById<View>(R.id.receiptVirtualNumberActions)
        val pollBanner = view.findViewById<TextView>(R.id.receiptLivePollBanner)
        // The actions, the banner and polling apply only here. Once a rebind sees fulfilled or
        // refunded, they are hidden and no new poll is queued.
        val canManageVirtualNumber = item.fulfillmentType == "virtual_number" &&
            (item.status == "pending" || item.status == "processing")
        if (canManageVirtualNumber) {
            virtualActions.visibility = View.VISIBLE
            pollBanner.visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.btnRefreshSms).setOnClickListener {
                refreshVirtualNumberNow(view, item, manual = true)
            }
            view.findViewById<MaterialButton>(R.id.btnCancelNumber).setOnClickListener {
                // Polling is stopped before the cancel request, so no queued refresh rebinds the
                // screen while the cancel is in flight; a failed cancel queues it again.
                val host = host ?: return@setOnClickListener
                stopAutoPoll()
                host.setLoading(true)
                host.apiClient.cancelVirtualNumber(item.orderNumber) { res ->
                    host.setLoading(false)
                    // As for a refresh, a reply for a view that was replaced meanwhile is dropped.
                    if (!isAdded || view !== this@OrderReceiptFragment.view) return@cancelVirtualNumber
                    when (res) {
                        is ApiResult.Success -> {
                            host.refreshAccountSilently()
                            // The order returned by the server replaces the stored one. The rebind
                            // then hides the actions if the status has left pending or processing.
                            order = res.data
                            bindOrder(view, res.data)
                        }
                        // The order is still pending, so polling resumes.
                        is ApiResult.Error -> { host.showMessage(res.message); scheduleAutoPoll(view, item) }
                    }
                }
            }
            scheduleAutoPoll(view, item)
        } else {
            virtualActions.visibility = View.GONE
            pollBanner.visibility = View.GONE
        }
    }

    private fun scheduleAutoPoll(view: View, item: OrderItemSummary) {
        // The runnable captures the view and item from the bind that scheduled it.
        pollRunnable = Runnable {
            if (!isAdded) return@Runnable
            refreshVirtualNumberNow(view, item, manual = false)
        }
        // Runs once after 5000 ms. Repetition comes from bindOrder requeuing after a successful
        // refresh, or from the error branch below.
        pollHandler.postDelayed(pollRunnable!!, 5000L)
    }

    /**
     * manual is true for the button press, which shows the loader and errors. Automatic polls run
     * silently. Both paths rebind on success.
     */
    private fun refreshVirtualNumberNow(view: View, item: OrderItemSummary, manual: Boolean) {
        val host = host ?: return
        if (manual) host.setLoading(true)
        host.apiClient.refreshVirtualNumber(item.orderNumber) { res ->
            if (manual) host.setLoading(false)
            // A reply for a view that was replaced meanwhile is dropped; the new view polls itself.
            if (!isAdded || view !== this@OrderReceiptFragment.view) return@refreshVirtualNumber
            when (res) {
                is ApiResult.Success -> {
                    // The code values before and after are compared. A previous null and a new
                    // "1234" trigger the message and an account refresh. Receiving "1234" again
                    // triggers nothing.
                    val previousCode = item.delivery["code"]
                    val newCode = res.data.delivery["code"]
                    order = res.data
                    bindOrder(view, res.data)
                    when {
                        !newCode.isNullOrBlank() && newCode != previousCode -> {
                            host.showMessage("وصل رمز التحقق: $newCode")
                            host.refreshAccountSilently()
                        }
                        else -> Unit
                    }
                }
                is ApiResult.Error -> {
                    // A manual failure only reports the error. An automatic failure requeues with
                    // the same item, so polling keeps going through errors.
                    if (manual) host.showMessage(res.message)
                    else scheduleAutoPoll(view, item)
                }
            }
        }
    }

    private fun shareWifiCardImage(rootView: View, orderNumber: String) {
        val host = host ?: return
        val cardView = rootView.findViewById<View>(R.id.receiptWifiCardCaptureRoot)
        val shareButton = rootView.findViewById<View>(R.id.btnShareWifiCard)
        // The share button is hidden while the card is drawn so it is not part of the image, then
        // shown again.
        shareButton.visibility = View.INVISIBLE
        cardView.invalidate()
        // Bitmap.createBitmap rejects a zero width or height, so a card that has not been laid out
        // yet produces a 1x1 image instead of throwing.
        val bitmap = Bitmap.createBitmap(cardView.width.coerceAtLeast(1), cardView.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        cardView.draw(canvas)
        shareButton.visibility = View.VISIBLE

        // Images go in a receipts folder under the cache directory. Each file is named after the
        // order number, so sharing again overwrites it.
        val folder = File(requireContext().cacheDir, "receipts")
        folder.mkdirs()
        val file = File(folder, "$orderNumber.png")
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, out)
        }
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireContext().packageName + ".fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // This flag lets the receiving app read the content URI it is given.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Failures from startActivity, such as no app accepting the share, are caught and shown as
        // a message.
        runCatching {
            startActivity(Intent.createChooser(intent, "مشاركة بطاقة الواي فاي"))
        }.onFailure {
            host.showMessage("تعذّرت مشاركة الصورة")
        }
    }

    private fun addCopyRow(container: LinearLayout, label: String, value: String) {
        // The whole tile is clickable and copies only the value, not the label.
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_service_tile)
            setPadding(24, 20, 24, 20)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 16
            }
            isClickable = true
            setOnClickListener {
                host?.copyToClipboard(value)
            }
        }
        val labelView = TextView(requireContext()).apply {
            text = "$label (اضغط للنسخ)"
            textSize = 11.5f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.pc_muted))
        }
        val valueView = TextView(requireContext()).apply {
            text = value
            textSize = 14.5f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.pc_ink))
            setPadding(0, 6, 0, 0)
        }
        row.addView(labelView)
        row.addView(valueView)
        container.addView(row)
    }

    companion object {
        /**
         * A static handoff shared by every instance. newInstance must be called just before the
         * fragment's view is created so that onViewCreated consumes the right order.
         */
        private var pendingOrderArg: OrderItemSummary? = null
        private const val ORDER = "order"
        fun newInstance(order: OrderItemSummary): OrderReceiptFragment {
            pendingOrderArg = order
            return OrderReceiptFragment()
        }
    }
}
