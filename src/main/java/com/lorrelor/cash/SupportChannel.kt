/*
 * Builds support contact links only through validating factories. from parses and checks a URL,
 * then classifies its host. phone normalises digits and routes them through from as a WhatsApp
 * link.
 */
package com.lorrelor.cash

import java.net.URI
import java.util.Locale

data class SupportChannel private constructor(val type: String, val label: String, val href: String) {
    companion object {
        fun from(type: String, display: String, href: String): SupportChannel? {
            // A parse failure yields null instead of throwing.
            val uri = runCatching { URI(href.trim()) }.getOrNull() ?: return null
            // Relative or opaque URIs have no host and are rejected.
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            // Rejects credentials, explicit ports and any scheme but lowercase http or https.
            if (uri.userInfo != null || uri.port != -1 || uri.scheme !in listOf("http", "https")) return null
            val detected = when (host) {
                "wa.me", "api.whatsapp.com", "whatsapp.com", "www.whatsapp.com" -> "whatsapp"
                "t.me", "telegram.me", "telegram.dog" -> "telegram"
                else -> "web"
            }
            // Known channel types must be on known hosts.
            if (type != "web" && type != detected) return null
            if (type != "web" && (uri.path.isNullOrBlank() || uri.path == "/")) return null
            // A blank or literal "null" display falls back to the host.
            val label = display.trim().takeIf { it.isNotBlank() && it != "null" } ?: host
            // Reconstruct from validated URI fields, with scheme forced to https.
            val safeHref = "https://" + uri.toASCIIString().substringAfter("://")
            // The stored type is the detected one, so "web" on wa.me becomes "whatsapp".
            return SupportChannel(detected, label.take(100), safeHref)
        }

        fun phone(raw: String): SupportChannel? {
            // Leading zeros are stripped, so "00 123-456-789" becomes "123456789".
            val digits = westernNumber(raw).filter { it in '0'..'9' }.trimStart('0')
            if (digits.length !in 6..15) return null
            return from("whatsapp", "+$digits", "https://wa.me/$digits")
        }
    }
}
