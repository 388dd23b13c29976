/*
 * Shows either a guest sign-in and registration screen or the signed-in customer's profile, based
 * on the host's login flag and its current customer. All work goes through the hosting activity,
 * cast to NativeHost. It supplies apiClient for network calls, showMessage and setLoading for
 * feedback, and signedIn and currentCustomer for the session. Registration takes two steps:
 * submitting details returns a token and an email, then a 6-digit code is verified against that
 * token. The fields registering, registrationToken and verificationEmail decide which cards
 * renderRegistration shows, and they survive recreation through the saved-state bundle. Password
 * reset chains two dialogs, and each async callback checks that the fragment or its view is still
 * current before touching the UI.
 */
package com.lorrelor.cash

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

/** Guest login/registration and the logged-in account profile. */
class AccountFragment : Fragment() {
    /**
     * Chooses between the login card (false) and the register card (true). btnToggleRegister sets
     * it and btnReturnLogin clears it.
     */
    private var registering = false
    /**
     * Becomes non-null when register succeeds and is the token sent to verifyRegistration. While
     * it is set, the OTP box replaces the registration fields. It is cleared by
     * btnEditRegistration or by a submit that fails validation.
     */
    private var registrationToken: String? = null
    /**
     * Email returned by register, shown in the otp_sent text.
     */
    private var verificationEmail = ""

    // Fragment already declares getHost(), so the getter needs its own JVM name.
    @get:JvmName("nativeHost")
    private val host: NativeHost? get() = activity as? NativeHost

    /**
     * These three keys must match the ones read back in onViewCreated, or restored state comes
     * back as null, empty or false.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("registration", registrationToken)
        outState.putString("email", verificationEmail)
        outState.putBoolean("registering", registering)
    }

    /**
     * Lets the host rebind the profile after session changes. When no view exists yet or any
     * longer, nothing happens.
     */
    fun refreshProfile() {
        view?.let { bindState(it) }
    }

    override fun onResume() {
        super.onResume()
        // requireView is used because onResume runs after onViewCreated, so the view exists here.
        host?.bindPushPreference(requireView())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_account, container, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        // State is restored before the first render, so a rotation during OTP entry reopens the
        // OTP box and not the blank form.
        if (savedInstanceState != null) {
            registrationToken = savedInstanceState.getString("registration")
            verificationEmail = savedInstanceState.getString("email").orEmpty()
            registering = savedInstanceState.getBoolean("registering")
        }
        // bindState picks guest or profile. renderRegistration then arranges the cards inside the
        // guest area.
        bindState(v)
        renderRegistration(v)
        v.findViewById<View>(R.id.btnAccountInbox).setOnClickListener { host?.openInbox() }
        v.findViewById<View>(R.id.btnAccountUpdates).setOnClickListener { host?.openUpdates() }

        v.findViewById<View>(R.id.btnGoogle).setOnClickListener { host?.startGoogleLogin() }

        v.findViewById<MaterialButton>(R.id.btnToggleRegister).setOnClickListener {
            registering = true
            renderRegistration(v)
        }

        v.findViewById<View>(R.id.btnForgotPassword).setOnClickListener { openForgotPasswordDialog() }

        v.findViewById<View>(R.id.btnReturnLogin).setOnClickListener {
            registering = false
            renderRegistration(v)
        }
        v.findViewById<View>(R.id.btnEditRegistration).setOnClickListener {
            registrationToken = null
            renderRegistration(v)
        }
        // Resend runs the submit handler again with whatever values are still in the registration
        // fields. A successful run replaces the token and the email with the new response.
        v.findViewById<View>(R.id.btnResend).setOnClickListener {
            v.findViewById<View>(R.id.btnRegSubmit).performClick()
        }

        v.findViewById<MaterialButton>(R.id.btnLoginSubmit).setOnClickListener {
            // A detached fragment has no host, so the click is ignored.
            val nativeHost = host ?: return@setOnClickListener
            val email = v.findViewById<TextInputEditText>(R.id.loginIdentifierInput).text?.toString()?.trim().orEmpty()
            val password = v.findViewById<TextInputEditText>(R.id.loginPasswordInput).text?.toString().orEmpty()
            // The email is trimmed and the password is taken exactly as typed, so spaces inside a
            // password count.
            if (email.isEmpty() || password.isEmpty()) {
                nativeHost.showMessage("يرجى إدخال البريد وكلمة المرور")
                return@setOnClickListener
            }
            setBusy(v, true)
            // The callback compares the fragment's current view with the captured v. If the view
            // was destroyed or recreated meanwhile, it returns before setBusy, and onDestroyView
            // has already cleared loading.
            nativeHost.apiClient.login(email, password) { result ->
                if (view != v) return@login
                setBusy(v, false)
                when (result) {
                    is ApiResult.Success -> nativeHost.signedIn(result.data)
                    is ApiResult.Error -> nativeHost.showMessage(result.message)
                }
            }
        }
        v.findViewById<MaterialButton>(R.id.btnRegSubmit).setOnClickListener {
            val nativeHost = host ?: return@setOnClickListener
            val name = v.findViewById<TextInputEditText>(R.id.regNameInput).text?.toString()?.trim().orEmpty()
            val email = v.findViewById<TextInputEditText>(R.id.regEmailInput).text?.toString()?.trim().orEmpty()
            val phone = v.findViewById<TextInputEditText>(R.id.regPhoneInput).text?.toString()?.trim().orEmpty()
            val password = v.findViewById<TextInputEditText>(R.id.regPasswordInput).text?.toString().orEmpty()
            // This stays nullable (no orEmpty), so register receives null when the field text is
            // null.
            val inviteCode = v.findViewById<TextInputEditText>(R.id.inviteCode).text?.toString()?.trim()
            // The first failing check wins. A blank name with a bad email reports only the name
            // message.
            val validationError = when {
                name.isBlank() -> "أدخل الاسم الكامل"
                !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> "أدخل بريداً إلكترونياً صالحاً"
                phone.isBlank() -> "أدخل رقم الهاتف السوري"
                // The minimum counts UTF-16 chars and the maximum counts UTF-8 bytes. For example,
                // 30 Arabic letters are 30 chars and 60 bytes and pass, while 40 Arabic letters
                // are 80 bytes and are rejected.
                password.length < 8 || password.toByteArray(Charsets.UTF_8).size > 72 -> "أدخل كلمة مرور من 8 أحرف على الأقل وبحد أقصى 72 بايت"
                else -> null
            }
            if (validationError != null) {
                // Dropping the token hides the OTP box and shows the form again, so the user can
                // correct the input.
                registrationToken = null
                renderRegistration(v)
                nativeHost.showMessage(validationError)
                return@setOnClickListener
            }
            setBusy(v, true)
            nativeHost.apiClient.register(
                name, email, phone, password,
                inviteCode,
            ) { result ->
                if (view != v) return@register
                setBusy(v, false)
                when (result) {
                    is ApiResult.Success -> {
                        // The response pair holds the verification token first and the address the
                        // code was sent to second.
                        registrationToken = result.data.first
                        verificationEmail = result.data.second
                        // Clears any code typed during an earlier attempt, so it is not sent with
                        // the new token.
                        v.findViewById<TextInputEditText>(R.id.regOtpInput).setText("")
                        renderRegistration(v)
                        nativeHost.showMessage("تم إرسال رمز التحقق إلى ${result.data.second}")
                    }
                    is ApiResult.Error -> nativeHost.showMessage(result.message)
                }
            }
        }
        v.findViewById<MaterialButton>(R.id.btnRegVerify).setOnClickListener {
            val nativeHost = host ?: return@setOnClickListener
            // Without a token there is nothing to verify, so the click does nothing and shows no
            // message.
            val token = registrationToken ?: return@setOnClickListener
            val code = v.findViewById<TextInputEditText>(R.id.regOtpInput).text?.toString()?.trim().orEmpty()
            // This needs exactly six chars that pass Char.isDigit. Unicode digits such as
            // Arabic-Indic ones are accepted as typed; the reset dialog instead passes its code
            // through westernNumber first.
            if (code.length != 6 || !code.all(Char::isDigit)) {
                nativeHost.showMessage("أدخل رمز التحقق المكوّن من 6 أرقام")
                return@setOnClickListener
            }
            setBusy(v, true)
            nativeHost.apiClient.verifyRegistration(token, code) { result ->
                if (view != v) return@verifyRegistration
                setBusy(v, false)
                when (result) {
                    is ApiResult.Success -> nativeHost.signedIn(result.data)
                    is ApiResult.Error -> nativeHost.showMessage(result.message)
                }
            }
        }

        // The profile edits call host setLoading directly instead of setBusy, so the auth buttons
        // are not toggled. An empty name is ignored silently.
        v.findViewById<MaterialButton>(R.id.btnProfileSaveName).setOnClickListener {
            val nativeHost = host ?: return@setOnClickListener
            val name = v.findViewById<TextInputEditText>(R.id.profileEditNameInput).text?.toString()?.trim().orEmpty()
            if (name.isEmpty()) return@setOnClickListener
            nativeHost.setLoading(true)
            nativeHost.apiClient.updateProfileName(name) { result ->
                if (view != v) return@updateProfileName
                nativeHost.setLoading(false)
                when (result) {
                    is ApiResult.Success -> {
                        // The server's updated customer replaces the cached one. bindState then
                        // redraws the labels and pre-fills the edit fields from it.
                        nativeHost.currentCustomer = result.data
                        bindState(v)
                        nativeHost.showMessage("تم حفظ التعديلات")
                    }
                    is ApiResult.Error -> nativeHost.showMessage(result.message)
                }
            }
        }

        v.findViewById<MaterialButton>(R.id.btnProfileSavePhone).setOnClickListener {
            val nativeHost = host ?: return@setOnClickListener
            val phone = v.findViewById<TextInputEditText>(R.id.profileEditPhoneInput).text?.toString()?.trim().orEmpty()
            // An empty phone is ignored with no message, just like the name save above.
            if (phone.isEmpty()) return@setOnClickListener
            nativeHost.setLoading(true)
            nativeHost.apiClient.updatePhone(phone) { result ->
                if (view != v) return@updatePhone
                nativeHost.setLoading(false)
                when (result) {
                    is ApiResult.Success -> {
                        nativeHost.currentCustomer = result.data
                        bindState(v)
                        nativeHost.showMessage("تم تحديث رقم الهاتف")
                    }
                    is ApiResult.Error -> nativeHost.showMessage(result.message)
                }
            }
        }

        v.findViewById<MaterialButton>(R.id.btnChangePassword).setOnClickListener { openChangePasswordDialog() }

        v.findViewById<MaterialButton>(R.id.btnCopyReferralCode).setOnClickListener {
            val nativeHost = host ?: return@setOnClickListener
            // A missing or blank referral code ends the click without feedback.
            val code = nativeHost.currentCustomer?.referral?.code?.takeIf { it.isNotBlank() } ?: return@setOnClickListener
            host?.copyToClipboard(code)
        }

        v.findViewById<MaterialButton>(R.id.btnShareReferralLink).setOnClickListener {
            val nativeHost = host ?: return@setOnClickListener
            val link = nativeHost.currentCustomer?.referral?.inviteUrl?.takeIf { it.isNotBlank() } ?: return@setOnClickListener
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "سجل في فون كاش عبر رابط الدعوة: $link")
            }
            // If starting the chooser throws (for example when nothing can handle it), the link is
            // copied to the clipboard instead.
            runCatching { startActivity(Intent.createChooser(shareIntent, "مشاركة رابط الدعوة")) }
                .onFailure { host?.copyToClipboard(link) }
        }

        v.findViewById<MaterialButton>(R.id.btnRevealApiKey).setOnClickListener {
            val nativeHost = host ?: return@setOnClickListener
            nativeHost.setLoading(true)
            // The "reveal" action returns the key. A success with a null or blank key changes
            // nothing and shows no message.
            nativeHost.apiClient.manageApiKey("reveal") { result ->
                if (view != v) return@manageApiKey
                nativeHost.setLoading(false)
                when (result) {
                    is ApiResult.Success -> {
                        val apiKey = result.data.apiKey
                        if (!apiKey.isNullOrBlank()) {
                            v.findViewById<TextView>(R.id.profileApiKeyText).text = apiKey
                            nativeHost.copyToClipboard(apiKey)
                        }
                    }
                    is ApiResult.Error -> nativeHost.showMessage(result.message)
                }
            }
        }

        v.findViewById<MaterialButton>(R.id.btnOpenApiDocs).setOnClickListener {
            val nativeHost = host ?: return@setOnClickListener
            // The customer's own docs URL is preferred. If it is missing or blank, "/api-docs" is
            // resolved against the app config.
            val docsUrl = nativeHost.currentCustomer?.resellerApi?.apiDocsUrl?.takeIf { it.isNotBlank() }
                ?: nativeHost.appConfig.resolveUrl("/api-docs")
            nativeHost.openExternalUrl(docsUrl)
        }

        v.findViewById<MaterialButton>(R.id.btnAccountAdvertise).setOnClickListener { host?.openAdvertise() }
        v.findViewById<MaterialButton>(R.id.btnAccountWifiVendor).setOnClickListener { host?.openWifiVendor() }
        v.findViewById<MaterialButton>(R.id.btnLogout).setOnClickListener { host?.signOut() }
    }

    /**
     * Two separate axes: registering picks the card and the token picks form or OTP. For example,
     * registering=true with a token shows the register card with its OTP box and hides the fields.
     */
    private fun renderRegistration(v: View) {
        v.findViewById<View>(R.id.loginCard).visibility = if (!registering) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.registerCard).visibility = if (registering) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.registrationFields).visibility = if (registrationToken == null) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.regOtpBox).visibility = if (registrationToken == null) View.GONE else View.VISIBLE
        // The text is refreshed on every render, even while the OTP box is hidden, so it always
        // shows the latest verificationEmail.
        v.findViewById<TextView>(R.id.otpSent).text = getString(R.string.otp_sent, verificationEmail)
    }

    /**
     * Toggles the host loading indicator and enables or disables the eight auth buttons together,
     * which blocks a second submit while a request is pending. Profile buttons are not in the
     * list.
     */
    private fun setBusy(v: View, busy: Boolean) {
        host?.setLoading(busy)
        listOf(
            R.id.btnLoginSubmit, R.id.btnGoogle,
            R.id.btnToggleRegister, R.id.btnResend, R.id.btnRegSubmit,
            R.id.btnEditRegistration, R.id.btnReturnLogin, R.id.btnRegVerify,
        ).forEach { id -> v.findViewById<View>(id).isEnabled = !busy }
    }

    /** Asks for an email and requests a password reset code for it. */
    private fun openForgotPasswordDialog() {
        // With no host the dialog is not shown.
        val nativeHost = host ?: return
        val context = requireContext()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so the spacing is not scaled by screen density.
            setPadding(44, 20, 44, 10)
        }
        val emailInput = EditText(context).apply {
            hint = "البريد الإلكتروني"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        content.addView(emailInput)
        MaterialAlertDialogBuilder(context)
            .setTitle("استعادة كلمة المرور")
            .setView(content)
            .setPositiveButton("إرسال الرمز") { _, _ ->
                val email = emailInput.text.toString().trim()
                if (email.isEmpty()) return@setPositiveButton
                nativeHost.setLoading(true)
                nativeHost.apiClient.forgotPassword(email) { result ->
                    if (!isAdded) return@forgotPassword
                    nativeHost.setLoading(false)
                    when (result) {
                        is ApiResult.Success -> {
                            nativeHost.showMessage(result.data)
                            // After the server's message, the second dialog opens with the same
                            // email, so the user enters the code and a new password next.
                            openResetPasswordDialog(email)
                        }
                        is ApiResult.Error -> nativeHost.showMessage(result.message)
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openResetPasswordDialog(email: String) {
        val nativeHost = host ?: return
        val context = requireContext()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(44, 20, 44, 10)
        }
        val codeInput = EditText(context).apply {
            hint = "رمز الاستعادة (6 أرقام)"
            inputType = InputType.TYPE_CLASS_NUMBER
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        val passwordInput = EditText(context).apply {
            hint = "كلمة المرور الجديدة (8 أحرف فأكثر)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        content.addView(codeInput)
        content.addView(passwordInput)
        MaterialAlertDialogBuilder(context)
            .setTitle("تعيين كلمة مرور جديدة")
            .setView(content)
            .setPositiveButton("تحديث") { _, _ ->
                val code = westernNumber(codeInput.text.toString()).trim()
                val newPassword = passwordInput.text.toString()
                // Both conditions share one message. For example, a 6-char code with a 7-char
                // password is rejected.
                if (code.length != 6 || newPassword.length < 8) {
                    nativeHost.showMessage("يرجى إدخال الرمز المكون من 6 أرقام وكلمة مرور من 8 أحرف على الأقل")
                    return@setPositiveButton
                }
                nativeHost.setLoading(true)
                nativeHost.apiClient.resetPassword(email, code, newPassword) { result ->
                    if (!isAdded) return@resetPassword
                    nativeHost.setLoading(false)
                    when (result) {
                        is ApiResult.Success -> nativeHost.showMessage(result.data)
                        is ApiResult.Error -> nativeHost.showMessage(result.message)
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Asks for the current and the new password and sends both; the server judges them. */
    private fun openChangePasswordDialog() {
        val nativeHost = host ?: return
        val context = requireContext()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(44, 20, 44, 10)
        }
        val currentInput = EditText(context).apply {
            hint = "كلمة المرور الحالية"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        val nextInput = EditText(context).apply {
            hint = "كلمة المرور الجديدة (8 أحرف فأكثر)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        content.addView(currentInput)
        content.addView(nextInput)
        MaterialAlertDialogBuilder(context)
            .setTitle("تغيير كلمة المرور")
            .setView(content)
            .setPositiveButton("تحديث") { _, _ ->
                nativeHost.setLoading(true)
                nativeHost.apiClient.updatePassword(currentInput.text.toString(), nextInput.text.toString()) { result ->
                    if (!isAdded) return@updatePassword
                    nativeHost.setLoading(false)
                    when (result) {
                        is ApiResult.Success -> nativeHost.showMessage(result.data)
                        is ApiResult.Error -> nativeHost.showMessage(result.message)
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onDestroyView() {
        // Clears the indicator first, because callbacks arriving after this return early and never
        // call setLoading(false).
        host?.setLoading(false)
        super.onDestroyView()
    }

    /** Swap visibility between the logged-out auth screen and the logged-in profile view. */
    private fun bindState(v: View) {
        // Without a host neither container changes, so the layout keeps its inflated visibility.
        val nativeHost = host ?: return
        val guestContainer = v.findViewById<View>(R.id.guestAuthContainer)
        val profileContainer = v.findViewById<View>(R.id.loggedInProfileContainer)
        val user = nativeHost.currentCustomer
        val loggedIn = nativeHost.appConfig.isLoggedIn

        // Both are needed. A logged-in flag without a cached customer, or the reverse, falls
        // through to the guest screen.
        if (loggedIn && user != null) {
            guestContainer.visibility = View.GONE
            profileContainer.visibility = View.VISIBLE

            val name = v.findViewById<TextView>(R.id.profileNameText)
            val email = v.findViewById<TextView>(R.id.profileEmailText)
            val meta = v.findViewById<TextView>(R.id.profileMetaText)
            val spent = v.findViewById<TextView>(R.id.profileSpentText)

            val editName = v.findViewById<TextInputEditText>(R.id.profileEditNameInput)
            val editPhone = v.findViewById<TextInputEditText>(R.id.profileEditPhoneInput)

            name.text = user.name
            email.text = user.email
            // The account number is appended only when present, with a middle dot between the two
            // parts.
            meta.text = "الفئة: ${user.tier}" + (if (user.customerNumber != null) " · رقم الحساب: #${user.customerNumber}" else "")
            // In "$${...}" the first $ is a literal sign. For example, spentUsd 12.5 and spentSyp
            // 150000 read "$12.5 USD · 150000 SYP".
            spent.text = "إجمالي الإنفاق: $${user.spentUsd} USD · ${user.spentSyp} SYP"

            // Pre-fill the editable fields with the current profile values
            editName.setText(user.name)
            // A missing phone pre-fills an empty field instead of the text "null".
            editPhone.setText(user.phone ?: "")

            val referralCard = v.findViewById<View>(R.id.profileReferralCard)
            // Referral stats are drawn only when the referral is enabled; otherwise the whole card
            // is hidden.
            if (user.referral.enabled) {
                referralCard.visibility = View.VISIBLE
                v.findViewById<TextView>(R.id.profileReferralStats).text =
                    "كود الدعوة: ${user.referral.code}\n" +
                    "عدد المدعوين: ${user.referral.invitedCount} · إنفاق المدعوين: $${user.referral.friendsTotalSpendUsd}\n" +
                    "المكافآت المكتسبة: $${user.referral.rewardsEarnedUsd} (مكافأة $${user.referral.rewardAmountUsd} عند إنفاق $${user.referral.minSpendUsd})"
            } else {
                referralCard.visibility = View.GONE
            }

            // The Wi-Fi vendor entry appears only for customers flagged as Wi-Fi owners.
            v.findViewById<View>(R.id.btnAccountWifiVendor).visibility =
                if (user.isWifiOwner) View.VISIBLE else View.GONE
        } else {
            // The guest branch leaves the profile labels and edit fields as they were, only hiding
            // their container.
            guestContainer.visibility = View.VISIBLE
            profileContainer.visibility = View.GONE
        }
    }
}
