/*
 * Runs the wallet screen for a logged-in user: deposits through listed methods or ShamCash,
 * ShamCash transfer claims, submitting a transaction reference and USD/SYP exchange, all through
 * the host's apiClient. Every network action follows one path: check the input, turn the host's
 * loading on, call apiClient, and in the callback turn loading off, then stop if the fragment is
 * no longer added. Otherwise it shows the result and reruns loadWallet. The fields carry state
 * between handlers: loadWallet fills the rate and ShamCash destination, chip listeners set
 * direction and currency, and showActiveDeposit sets the deposit that the copy and reference
 * buttons read.
 */
package com.lorrelor.cash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID

class WalletFragment : Fragment() {

    /**
     * Null when the fragment is detached or the activity does not implement NativeHost; every
     * caller then does nothing.
     */
    private fun nativeHost(): NativeHost? = activity as? NativeHost
    /**
     * Set only by loadWallet from sypPerUsd; stays null until the overview loads or when the value
     * does not parse, and while null the preview stays empty.
     */
    private var exchangeRate: Double? = null
    /**
     * True means USD is converted into SYP; the exchange direction chips rewrite it and it decides
     * both the preview formula and the wallets sent on submit.
     */
    private var usdToSyp: Boolean = true
    /**
     * Sent as the ShamCash deposit currency; any checked chip other than chipShamSyp, including
     * none, yields "USD".
     */
    private var shamCurrency: String = "USD"
    /**
     * Empty until loadWallet receives a shamCash block, so the copy button does nothing before
     * then.
     */
    private var shamDestination: String = ""
    /**
     * The deposit last passed to showActiveDeposit; while null the copy and reference-submit
     * buttons ignore taps.
     */
    private var activeDeposit: WalletDepositItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_wallet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val host = nativeHost() ?: return
        // A guest gets a message and the account screen, and the early return leaves every
        // listener unset and the wallet unloaded.
        if (!host.appConfig.isLoggedIn) {
            host.showMessage("يرجى تسجيل الدخول لإدارة المحفظة والإيداع")
            host.openAccount()
            return
        }

        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.walletSwipe)
        // Pull-to-refresh reruns loadWallet; the spinner is cleared in the overview callback, not
        // here.
        swipe.setOnRefreshListener { loadWallet(view, swipe) }

        val methodGroup = view.findViewById<RadioGroup>(R.id.depositMethodGroup)
        val amountInput = view.findViewById<TextInputEditText>(R.id.depositAmountInput)
        val createButton = view.findViewById<MaterialButton>(R.id.depositCreateBtn)

        // ── Copy ShamCash Destination ──
        view.findViewById<MaterialButton>(R.id.btnCopyShamDest).setOnClickListener {
            if (shamDestination.isNotBlank()) host.copyToClipboard(shamDestination)
        }

        // ── ShamCash Currency Toggle ──
        view.findViewById<ChipGroup>(R.id.shamCashCurrencyGroup).setOnCheckedStateChangeListener { _, checkedIds ->
            shamCurrency = if (checkedIds.firstOrNull() == R.id.chipShamSyp) "SYP" else "USD"
        }

        // ── Create ShamCash Deposit ──
        view.findViewById<MaterialButton>(R.id.btnCreateShamCash).setOnClickListener {
            // The field is read at tap time and its text is passed through westernNumber before
            // the empty check.
            val shamAmount = westernNumber(view.findViewById<TextInputEditText>(R.id.shamCashAmountInput).text?.toString().orEmpty()).trim()
            if (shamAmount.isEmpty()) {
                host.showMessage("يرجى إدخال المبلغ")
                return@setOnClickListener
            }
            host.setLoading(true)
            // The callback checks isAdded before any view, so it never touches the view of a
            // fragment that has been removed.
            host.apiClient.createShamCashDeposit(shamCurrency, shamAmount) { result ->
                host.setLoading(false)
                if (!isAdded) return@createShamCashDeposit
                when (result) {
                    is ApiResult.Success -> {
                        // The new deposit becomes the active one before the wallet reloads, so the
                        // copy and reference buttons work on it at once.
                        showActiveDeposit(view, result.data)
                        loadWallet(view, swipe)
                    }
                    is ApiResult.Error -> host.showMessage(result.message)
                }
            }
        }

        // ── Claim ShamCash Transfer ──
        view.findViewById<MaterialButton>(R.id.btnClaimShamCash).setOnClickListener {
            val ref = view.findViewById<TextInputEditText>(R.id.shamCashRefInput).text?.toString()?.trim().orEmpty()
            if (ref.isEmpty()) {
                host.showMessage("يرجى إدخال رقم حوالة شام كاش")
                return@setOnClickListener
            }
            host.setLoading(true)
            host.apiClient.claimShamCash(ref) { result ->
                host.setLoading(false)
                if (!isAdded) return@claimShamCash
                when (result) {
                    is ApiResult.Success -> {
                        view.findViewById<TextInputEditText>(R.id.shamCashRefInput).setText("")
                        // The first component of the success data is shown as the message.
                        host.showMessage(result.data.first)
                        loadWallet(view, swipe)
                    }
                    is ApiResult.Error -> host.showMessage(result.message)
                }
            }
        }

        // ── Exchange Card ──
        val exchangeInput = view.findViewById<TextInputEditText>(R.id.exchangeAmountInput)
        // Local helper that reads the current input, rate and direction. Example: 10 with rate
        // 13000 in USD→SYP shows "130000.00 SYP"; 26000 in SYP→USD shows "$2.0000 USD". An
        // unparseable or non-positive amount, or a missing or non-positive rate, clears the text.
        fun updatePreview() {
            val entered = westernNumber(exchangeInput.text?.toString().orEmpty()).toDoubleOrNull()
            val rate = exchangeRate
            val previewText = view.findViewById<TextView>(R.id.exchangePreviewText)
            if (entered != null && entered > 0.0 && rate != null && rate > 0.0) {
                if (usdToSyp) {
                    val sypAmount = "%.2f".format(entered * rate)
                    previewText.text = "الناتج التقريبي: $sypAmount SYP"
                } else {
                    val usdAmount = "%.4f".format(entered / rate)
                    previewText.text = "الناتج التقريبي: \$$usdAmount USD"
                }
            } else {
                previewText.text = ""
            }
        }

        // The preview follows every edit of the amount.
        exchangeInput.doAfterTextChanged { updatePreview() }
        view.findViewById<ChipGroup>(R.id.exchangeDirectionGroup).setOnCheckedStateChangeListener { _, checkedIds ->
            usdToSyp = checkedIds.firstOrNull() != R.id.chipSypToUsd
            updatePreview()
        }

        view.findViewById<MaterialButton>(R.id.btnExchangeSubmit).setOnClickListener {
            // Only emptiness is checked here; the amount goes to the server as a string without
            // parsing.
            val exchangeAmount = westernNumber(exchangeInput.text?.toString().orEmpty()).trim()
            if (exchangeAmount.isEmpty()) {
                host.showMessage("يرجى إدخال المبلغ المطلوب تحويله")
                return@setOnClickListener
            }
            val fromWallet = if (usdToSyp) "USD" else "SYP"
            val toWallet = if (usdToSyp) "SYP" else "USD"
            host.setLoading(true)
            // A new random UUID string is generated for each tap and passed as the last argument.
            host.apiClient.exchangeWallet(fromWallet, toWallet, exchangeAmount, UUID.randomUUID().toString()) { result ->
                host.setLoading(false)
                if (!isAdded) return@exchangeWallet
                when (result) {
                    is ApiResult.Success -> {
                        exchangeInput.setText("")
                        host.showMessage(result.data.message)
                        loadWallet(view, swipe)
                    }
                    is ApiResult.Error -> host.showMessage(result.message)
                }
            }
        }

        // ── Copy Deposit Active Details ──
        view.findViewById<MaterialButton>(R.id.btnCopyDepositDest).setOnClickListener {
            // Both copy buttons depend on an active deposit and on the field being non-null.
            activeDeposit?.destination?.let { host.copyToClipboard(it) }
        }
        view.findViewById<MaterialButton>(R.id.btnCopyDepositAmt).setOnClickListener {
            activeDeposit?.paymentAmount?.let { host.copyToClipboard(it) }
        }

        // ── Submit Transaction Reference ──
        view.findViewById<MaterialButton>(R.id.btnSubmitDepositRef).setOnClickListener {
            // With no active deposit the tap is ignored without a message.
            val active = activeDeposit ?: return@setOnClickListener
            val ref = view.findViewById<TextInputEditText>(R.id.depositRefInput).text?.toString()?.trim().orEmpty()
            if (ref.isEmpty()) {
                host.showMessage("يرجى إدخال رقم العملية / TX Hash")
                return@setOnClickListener
            }
            host.setLoading(true)
            // The success data is the updated deposit, which replaces the active one shown in the
            // card.
            host.apiClient.submitDepositReference(active.publicId, ref) { result ->
                host.setLoading(false)
                if (!isAdded) return@submitDepositReference
                when (result) {
                    is ApiResult.Success -> {
                        host.showMessage("تم إرسال مرجع التحويل بنجاح")
                        showActiveDeposit(view, result.data)
                        loadWallet(view, swipe)
                    }
                    is ApiResult.Error -> host.showMessage(result.message)
                }
            }
        }

        // ── Create Deposit ──
        createButton.setOnClickListener {
            // checkedRadioButtonId is -1 when nothing is checked, so the lookup gives null and the
            // method check below fails; the method key comes from the tag that loadWallet sets.
            val checkedRadioButton = methodGroup.findViewById<RadioButton>(methodGroup.checkedRadioButtonId)
            val method = checkedRadioButton?.tag as? String
            val amount = westernNumber(amountInput.text?.toString().orEmpty()).trim()
            if (method == null || amount.isEmpty()) {
                host.showMessage("يرجى اختيار وسيلة الإيداع وإدخال المبلغ")
                return@setOnClickListener
            }
            host.setLoading(true)
            host.apiClient.createDeposit(method, amount) { result ->
                host.setLoading(false)
                if (!isAdded) return@createDeposit
                when (result) {
                    is ApiResult.Success -> {
                        val deposit = result.data
                        // Only a binance deposit whose checkout URL starts with "http" opens
                        // externally; every deposit is shown in the active card either way.
                        if (deposit.checkoutUrl.startsWith("http") && deposit.method == "binance") {
                            host.openExternalUrl(deposit.checkoutUrl)
                        }
                        showActiveDeposit(view, deposit)
                        loadWallet(view, swipe)
                    }
                    is ApiResult.Error -> host.showMessage(result.message)
                }
            }
        }

        // The first load runs only after every listener is attached.
        loadWallet(view, swipe)
    }

    /**
     * Starts two independent requests whose completion order is not fixed: the silent account
     * refresh writes the balance texts from currentCustomer, and the overview rebuilds the cards,
     * method list and history. Both return early if the fragment has been detached.
     */
    private fun loadWallet(view: View, swipe: SwipeRefreshLayout) {
        val host = nativeHost() ?: return
        host.refreshAccountSilently {
            if (!isAdded) return@refreshAccountSilently
            host.currentCustomer?.let { customer ->
                view.findViewById<TextView>(R.id.walletUsdValue).text = "$" + customer.usdAvailable + " USD"
                view.findViewById<TextView>(R.id.walletSypValue).text = "${customer.sypBalance} SYP"
            }
        }

        host.apiClient.fetchWalletOverview { result ->
            if (!isAdded) return@fetchWalletOverview
            // The refresh spinner is cleared on success and on error, but only while the fragment
            // is attached.
            swipe.isRefreshing = false
            when (result) {
                is ApiResult.Success -> {
                    val data = result.data
                    
                    // ShamCash Card Status
                    val shamCard = view.findViewById<MaterialCardView>(R.id.shamCashCard)
                    val shamCash = data.shamCash
                    if (shamCash != null) {
                        shamCard.visibility = View.VISIBLE
                        shamDestination = shamCash.destination
                        view.findViewById<TextView>(R.id.shamCashDestText).text = "عنوان التحويل: " + shamCash.destination
                        
                        // Mode "sync_claim" shows the claim box and any other mode shows the
                        // manual box, so exactly one is visible.
                        val isClaimMode = shamCash.mode == "sync_claim"
                        view.findViewById<View>(R.id.shamCashClaimBox).visibility = if (isClaimMode) View.VISIBLE else View.GONE
                        view.findViewById<View>(R.id.shamCashManualBox).visibility = if (!isClaimMode) View.VISIBLE else View.GONE
                        
                        // A null payment code blanks the label instead of keeping old text.
                        val payCode = shamCash.paymentCode
                        view.findViewById<TextView>(R.id.shamCashPayCodeText).text = 
                            if (payCode != null) "كود التعريف في الملاحظات (اختياري): $payCode" else ""
                    } else {
                        shamCard.visibility = View.GONE
                    }

                    // Exchange Card Status
                    val exCard = view.findViewById<MaterialCardView>(R.id.walletExchangeCard)
                    // The rate is stored even when the card is hidden because exchangeAvailable is
                    // false; the card shows only when the flag is true and the rate parses.
                    exchangeRate = data.sypPerUsd?.toDoubleOrNull()
                    if (data.exchangeAvailable && exchangeRate != null) {
                        exCard.visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.exchangeRateLabel).text = "سعر الصرف الحالي: 1 USD = ${data.sypPerUsd} SYP"
                    } else {
                        exCard.visibility = View.GONE
                    }

                    // Methods RadioGroup
                    val methodGroup = view.findViewById<RadioGroup>(R.id.depositMethodGroup)
                    // The group is rebuilt on every load, so the previous choice is lost and the
                    // first method is checked again; with methods a and b, a ends up checked, and
                    // an empty list leaves nothing checked.
                    methodGroup.removeAllViews()
                    var firstId = -1
                    data.methods.forEach { item ->
                        val radio = RadioButton(requireContext()).apply {
                            // A generated id is needed for the group's check() and
                            // checkedRadioButtonId to find this button.
                            id = View.generateViewId()
                            // The tag holds the method key that the create button sends to
                            // createDeposit.
                            tag = item.method
                            text = "${item.label} (${item.destination})"
                            setTextColor(ContextCompat.getColor(requireContext(), R.color.pc_ink))
                            // setPadding takes pixels, so this spacing is not scaled by screen
                            // density.
                            setPadding(12, 16, 12, 16)
                        }
                        methodGroup.addView(radio)
                        if (firstId == -1) firstId = radio.id
                    }
                    if (firstId != -1) methodGroup.check(firstId)

                    // History
                    val historyContainer = view.findViewById<LinearLayout>(R.id.depositHistoryContainer)
                    // The history is cleared and rebuilt from data.deposits; an empty list leaves
                    // the container empty.
                    historyContainer.removeAllViews()
                    data.deposits.forEach { item ->
                        val textView = TextView(requireContext()).apply {
                            text = "• ${item.methodLabel}: ${item.walletAmount} ${item.currency} (${item.status})"
                            setTextColor(ContextCompat.getColor(requireContext(), R.color.pc_ink))
                            setPadding(16, 16, 16, 16)
                            setBackgroundResource(R.drawable.bg_service_tile)
                        }
                        val layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = 14 }
                        // bottomMargin is also in pixels and separates the history tiles.
                        historyContainer.addView(textView, layoutParams)
                    }
                }
                is ApiResult.Error -> host.showMessage(result.message)
            }
        }
    }

    /**
     * Stores the deposit for the copy and reference buttons and shows its card; nothing in this
     * fragment hides the card again.
     */
    private fun showActiveDeposit(view: View, deposit: WalletDepositItem) {
        activeDeposit = deposit
        view.findViewById<MaterialCardView>(R.id.activeDepositCard).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.activeDepositTitle).text = "${deposit.methodLabel} · ${deposit.status}"
        view.findViewById<TextView>(R.id.activeDepositInfo).text = 
            "العنوان: ${deposit.destination}\n" +
            "المبلغ المطلوب تحويله بدقة: ${deposit.paymentAmount} ${deposit.currency}\n" +
            "الرصيد المضاف: ${deposit.walletAmount} ${deposit.currency}"
    }
}
