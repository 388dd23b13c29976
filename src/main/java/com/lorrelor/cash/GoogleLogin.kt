/*
 * Handles Google sign-in with a verifier and challenge. start stores a random verifier and sends
 * its SHA-256 challenge to the login page. validate accepts only the app's own callback when its
 * state echoes that challenge.
 */
package com.lorrelor.cash

import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Regex

object GoogleLogin {
    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private fun challenge(verifier: String) = encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    fun start(config: AppConfig): Uri {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val verifier = encode(bytes)
        // The verifier is kept so that validate can recompute the challenge when the redirect
        // arrives.
        config.googleVerifier = verifier
        return Uri.parse(config.resolveUrl("/login/google")).buildUpon()
            .appendQueryParameter("app_challenge", challenge(verifier))
            .build()
    }

    fun validate(uri: Uri, verifier: String): String? {
        val linked = uri.scheme == "com.phone-chash.cash" &&
            uri.authority == "auth" &&
            uri.path == "/google" &&
            uri.getQueryParameter("state") == challenge(verifier)
        val code = uri.getQueryParameter("code")
        // Returns null unless the callback matched and code is exactly 64 ASCII letters or digits.
        return code?.takeIf { linked && it.matches(Regex("[A-Za-z0-9]{64}")) }
    }
}
