/*
 * Decides whether a quoted top-up can still be paid.
 */
package com.lorrelor.cash

data class TopupOffer(
    val selection: TopupSelection,
    val result: MobileTopupQuoteResult,
    val requestedAt: Long
) {
    /**
     * Needs the same selection and currency, a non-blank quote, no payment issue, and an age under
     * LIFETIME_MS; a backwards clock fails.
     */
    fun canPay(current: TopupSelection, now: Long): Boolean =
        current == selection &&
            current.currency == result.currency &&
            !result.quote.isNullOrBlank() &&
            result.paymentIssue == null &&
            now - requestedAt in 0 until LIFETIME_MS

    companion object {
        const val LIFETIME_MS = 175_000L
    }
}
