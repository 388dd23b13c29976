/*
 * Immutable value holder for one wallet deposit; amounts and status stay unparsed strings, and
 * expiresAt may be null.
 */
package com.lorrelor.cash

data class WalletDepositItem(
    val publicId: String,
    val method: String,
    val methodLabel: String,
    val destination: String,
    val paymentAmount: String,
    val walletAmount: String,
    val currency: String,
    val status: String,
    val expiresAt: String?,
    val checkoutUrl: String,
)
