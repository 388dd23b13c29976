/*
 * Holds the text fields of one mobile top-up quote; the last four may be null.
 */
package com.lorrelor.cash

data class MobileTopupQuoteResult(
    val price: String,
    val rate: String,
    val currency: String,
    val basePrice: String?,
    val discountPercentage: String?,
    val quote: String?,
    val paymentIssue: String?
)
