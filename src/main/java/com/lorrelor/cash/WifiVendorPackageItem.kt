/*
 * Immutable record of one package with its card counts; validDays may be null.
 */
package com.lorrelor.cash

data class WifiVendorPackageItem(
    val id: Long,
    val name: String,
    val allowance: String,
    val validDays: Int?,
    val availableCards: Int,
    val soldCards: Int,
    val disabledCards: Int,
)
