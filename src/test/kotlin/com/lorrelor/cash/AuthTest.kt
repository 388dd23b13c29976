/*
 * Covers the ways in and out of an account: password sign-in, the Google redirect flow,
 * registration with a mailed code, password reset, sign-out and the silent refresh on the home
 * screen. Codes are read from the stub server's outbox, taking the second value of its last entry.
 * Local form checks are asserted straight after the click, while server answers are polled with
 * waitFor.
 */
package com.lorrelor.cash

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthTest : AppTest() {
    @Test
    fun signInWithEmailAndPasswordShowsTheProfile() {
        launch()
        signIn()
        assertTrue(activity.appConfig.isLoggedIn)
        assertEquals("Demo", text(R.id.profileNameText))
    }

    @Test
    fun wrongPasswordIsRefused() {
        launch()
        activity.openAccount()
        screen<AccountFragment>()
        type(R.id.loginIdentifierInput, "demo@phonecash.test")
        type(R.id.loginPasswordInput, "wrong-password")
        click(R.id.btnLoginSubmit)
        // The refusal comes from the server, so the toast is polled, and only part of its text is
        // matched.
        waitFor("refusal") { toast()?.takeIf { it.contains("غير صحيحة") } }
        assertNull(activity.currentCustomer)
    }

    @Test
    fun googleSignInCompletesThroughTheAppRedirect() {
        launch()
        activity.openAccount()
        screen<AccountFragment>()
        click(R.id.btnGoogle)
        // The button opens a browser page whose URL carries the app's challenge to the stub
        // server.
        val page = shadowOf(activity).nextStartedActivity.dataString!!
        assertTrue(page.startsWith("${server.baseUrl}/login/google?app_challenge="))
        // Acts as the browser. Redirects are not followed, so the Location header, which is the
        // app link with the code and state, can be handed to the activity as a new VIEW intent.
        val browser = URL(page).openConnection() as HttpURLConnection
        browser.instanceFollowRedirects = false
        val redirect = browser.getHeaderField("Location")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        assertEquals("Google User", waitFor("google sign-in") { activity.currentCustomer }.name)
    }

    @Test
    fun aRedirectWithAnotherStateIsIgnored() {
        launch()
        activity.openAccount()
        screen<AccountFragment>()
        click(R.id.btnGoogle)
        // A well-formed 64-character code paired with a state other than the app's own must leave
        // the user signed out.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.phone-chash.cash://auth/google?code=${"a".repeat(64)}&state=forged")))
        settle()
        assertFalse(activity.appConfig.isLoggedIn)
    }

    @Test
    fun registerThenVerifyWithTheMailedCode() {
        launch()
        activity.openAccount()
        screen<AccountFragment>()
        click(R.id.btnToggleRegister)
        type(R.id.regNameInput, "Sara")
        type(R.id.regEmailInput, "sara@phonecash.test")
        type(R.id.regPhoneInput, "0933111222")
        type(R.id.regPasswordInput, "secret-pass")
        click(R.id.btnRegSubmit)
        waitFor("code box") { view<View>(R.id.regOtpBox).takeIf { it.visibility == View.VISIBLE } }
        // Types the last mailed code, so this relies on the registration mail being the newest
        // one.
        type(R.id.regOtpInput, server.outbox.last().second)
        click(R.id.btnRegVerify)
        assertEquals("Sara", waitFor("sign-in") { activity.currentCustomer }.name)
    }

    @Test
    fun registrationChecksTheFormAndTheCodeLocally() {
        launch()
        activity.openAccount()
        screen<AccountFragment>()
        click(R.id.btnToggleRegister)
        type(R.id.regNameInput, "Sara")
        type(R.id.regEmailInput, "not-an-email")
        click(R.id.btnRegSubmit)
        assertEquals("أدخل بريداً إلكترونياً صالحاً", toast())
        type(R.id.regEmailInput, "sara@phonecash.test")
        type(R.id.regPhoneInput, "0933111222")
        type(R.id.regPasswordInput, "short")
        click(R.id.btnRegSubmit)
        assertEquals("أدخل كلمة مرور من 8 أحرف على الأقل وبحد أقصى 72 بايت", toast())
        // The empty outbox shows that neither rejected form reached the server.
        assertTrue(server.outbox.isEmpty())
        type(R.id.regPasswordInput, "secret-pass")
        click(R.id.btnRegSubmit)
        waitFor("code box") { view<View>(R.id.regOtpBox).takeIf { it.visibility == View.VISIBLE } }
        // Three characters including a letter fail the local code check before any verify request
        // is sent.
        type(R.id.regOtpInput, "12a")
        click(R.id.btnRegVerify)
        assertEquals("أدخل رمز التحقق المكوّن من 6 أرقام", toast())
    }

    @Test
    fun forgotThenResetPasswordLetsTheNewPasswordSignIn() {
        launch()
        activity.openAccount()
        screen<AccountFragment>()
        click(R.id.btnForgotPassword)
        val ask = dialog()
        fields(ask)[0].setText("demo@phonecash.test")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // dialog() returns the latest dialog, which stays the first one until the reset dialog
        // opens, so the identity check waits for the new one.
        val reset = waitFor("reset dialog") { dialog().takeIf { it !== ask } }
        // The reset dialog's fields are taken in tree order, code first and then the new password;
        // fewer than two fields would make the destructuring throw.
        val (code, password) = fields(reset)
        code.setText(server.outbox.last().second)
        password.setText("new-password-1")
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("reset message") { toast()?.takeIf { it == "تم تغيير كلمة المرور" } }
        // Signing in with the new password proves that the server stored it.
        signIn("demo@phonecash.test", "new-password-1")
    }

    @Test
    fun signOutReturnsHomeAsAGuest() {
        launch()
        signIn()
        click(R.id.btnLogout)
        screen<HomeFragment>()
        assertFalse(activity.appConfig.isLoggedIn)
        assertNull(activity.currentCustomer)
        assertEquals("أهلاً بك في فون كاش", text(R.id.homeHeroTitle))
    }

    @Test
    fun homeRefreshesTheAccountSilently() {
        launch()
        signIn()
        // The name is changed only on the server, so the home screen must fetch the account by
        // itself to show it.
        server.customer("demo@phonecash.test").name = "Demo Renamed"
        activity.openHome()
        waitFor("refreshed name") { text(R.id.homeHeroTitle).takeIf { it.contains("Demo Renamed") } }
    }

    /**
     * Collects every EditText under the dialog's decor view, depth first and in child order.
     */
    private fun fields(dialog: androidx.appcompat.app.AlertDialog): List<EditText> {
        val found = mutableListOf<EditText>()
        fun walk(v: View) {
            if (v is EditText) found += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(dialog.window!!.decorView)
        return found
    }
}
