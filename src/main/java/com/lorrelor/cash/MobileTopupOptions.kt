/*
 * Groups top-up options by carrier key alongside the list of currency codes.
 */
package com.lorrelor.cash

data class MobileTopupOptions(
    val carriers: Map<String, CarrierOptions>,
    val currencies: List<String>,
)
