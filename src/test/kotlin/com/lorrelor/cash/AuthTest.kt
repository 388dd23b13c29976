package com.lorrelor.cash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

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
        waitFor("refusal") { toast()?.takeIf { it.contains("غير صحيحة") } }
        assertNull(activity.currentCustomer)
    }
}
