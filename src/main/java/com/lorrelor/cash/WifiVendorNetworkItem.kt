/*
 * Immutable record of a vendor network: its location, active flag, earnings held as text in two
 * currencies, and its packages.
 */
package com.lorrelor.cash

data class WifiVendorNetworkItem(
    val id: Long,
    val name: String,
    val governorate: String,
    val district: String,
    val locality: String,
    val isActive: Boolean,
    val earningsUsd: String,
    val earningsSyp: String,
    val packages: List<WifiVendorPackageItem>,
)
