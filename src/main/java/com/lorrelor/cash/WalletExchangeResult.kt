/*
 * Holds an exchange's message, source, target and rate as plain strings.
 */
package com.lorrelor.cash

data class WalletExchangeResult(
    val message: String,
    val from: String,
    val to: String,
    val rate: String,
)
