/*
 * Carrier, amount and currency, compared by value in TopupOffer.canPay.
 */
package com.lorrelor.cash

data class TopupSelection(val carrier: String, val amount: String, val currency: String)
