/*
 * Groups a Wi-Fi package's identity, optional validity and allowance, available card count and its
 * offers.
 */
package com.lorrelor.cash

data class WifiPackageItem(
    val id: Long,
    val name: String,
    val validDays: Int?,
    val allowance: String?,
    val availableCards: Int,
    val offers: List<WifiOfferItem>,
)
