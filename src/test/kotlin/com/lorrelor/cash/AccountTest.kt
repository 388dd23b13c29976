/*
 * Drives the signed-in account screen end to end. Each test launches, signs in as the seeded demo
 * customer, acts on the profile views, then checks the UI and the customer stored on the stub
 * server. Saves and the password change finish on background requests, so their results are polled
 * with waitFor. The push switch is checked straight after the click because its effect stays on
 * the device.
 */
package com.lorrelor.cash

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    @Test
    fun profileNameAndPhoneAreSaved() {
        launch()
        signIn()
        type(R.id.profileEditNameInput, "Demo Two")
        click(R.id.btnProfileSaveName)
        waitFor("new name") { text(R.id.profileNameText).takeIf { it == "Demo Two" } }
        type(R.id.profileEditPhoneInput, "0944555666")
        click(R.id.btnProfileSavePhone)
        // The phone has no echo text on screen, so the customer held by the activity is polled
        // instead.
        waitFor("new phone") { activity.currentCustomer?.phone?.takeIf { it == "0944555666" } }
        assertEquals("Demo Two", server.customer("demo@phonecash.test").name)
    }

    @Test
    fun passwordChangeNeedsTheCurrentPassword() {
        launch()
        signIn()
        changePassword("wrong-one", "another-pass")
        waitFor("refusal") { toast()?.takeIf { it == "كلمة المرور الحالية غير صحيحة" } }
        changePassword("password123", "another-pass")
        waitFor("change") { toast()?.takeIf { it == "تم تحديث كلمة المرور" } }
        assertEquals("another-pass", server.customer("demo@phonecash.test").password)
    }

    @Test
    fun apiKeyIsRevealedAndCopied() {
        launch()
        signIn()
        click(R.id.btnRevealApiKey)
        // The key only shows once the reveal request answers; waitFor polls until the text has the
        // pc_ prefix and returns it for the clipboard comparison.
        val key = waitFor("api key") { text(R.id.profileApiKeyText).takeIf { it.startsWith("pc_") } }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(key, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun pushPreferenceIsKept() {
        launch()
        signIn()
        val toggle = view<CompoundButton>(R.id.pushSwitch)
        // The switch starts on after a fresh sign-in, and one click must both store the preference
        // and mute the application's push state.
        assertTrue(toggle.isChecked)
        toggle.performClick()
        assertFalse(activity.appConfig.pushEnabled)
        assertEquals(PushState.MUTED, (activity.application as PhoneCashApplication).pushState)
    }

    /**
     * Finds the dialog's fields by walking its view tree in child order, so the first EditText
     * must be the current password and the second the new one. A layout that reorders or drops a
     * field breaks inputs[0] and inputs[1].
     */
    private fun changePassword(current: String, next: String) {
        click(R.id.btnChangePassword)
        val dialog = dialog()
        val inputs = mutableListOf<EditText>()
        fun walk(v: View) {
            if (v is EditText) inputs += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(dialog.window!!.decorView)
        inputs[0].setText(current)
        inputs[1].setText(next)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}
