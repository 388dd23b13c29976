/*
 * Holds one network row from the API, where distance, owner, WhatsApp and logo are optional with
 * defaults.
 */
package com.lorrelor.cash

data class WifiNetworkItem(
    val id: Long,
    val name: String,
    val governorate: String,
    val district: String,
    val locality: String,
    val contactPhone: String,
    val distanceKm: Double? = null,
    val ownerName: String = "",
    val whatsappUrl: String? = null,
    val logoUrl: String? = null,
)
