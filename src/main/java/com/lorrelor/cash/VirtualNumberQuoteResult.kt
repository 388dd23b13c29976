/*
 * Carries a virtual number quote's price, currency and optional payment issue.
 */
package com.lorrelor.cash

data class VirtualNumberQuoteResult(
    val quote: String?,
    val price: String,
    val currency: String,
    val paymentIssue: String? = null,
)
