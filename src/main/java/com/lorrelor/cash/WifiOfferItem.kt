/*
 * Holds one price offer as text, with its currency and an optional quote.
 */
package com.lorrelor.cash

data class WifiOfferItem(
    val currency: String,
    val price: String,
    val quote: String?,
)
