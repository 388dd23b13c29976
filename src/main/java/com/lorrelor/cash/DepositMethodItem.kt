/*
 * Immutable record describing one deposit option, with every field kept as a string.
 */
package com.lorrelor.cash

data class DepositMethodItem(
    val method: String,
    val label: String,
    val destination: String,
    val rate: String
)
