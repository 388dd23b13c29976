package com.lorrelor.cash

/** API key and webhook settings of a reseller. */
data class ResellerApiInfo(
    val enabled: Boolean = false,
    val hasKey: Boolean = false,
    val apiKey: String? = null,
    val ipWhitelist: String = "",
    val webhookUrl: String = "",
    val webhookSecret: String? = null,
    val hasWebhookSecret: Boolean = false,
    val apiDocsUrl: String = "",
)
