/*
 * Holds a purchased card's credentials and details; validDays and purchasedAt may be null, and
 * logoUrl defaults to null.
 */
package com.lorrelor.cash

data class WifiCardReceipt(
    val networkName: String,
    val packageName: String,
    val allowance: String,
    val validDays: Int?,
    val purchasedAt: String?,
    val username: String,
    val password: String,
    val logoUrl: String? = null,
) : java.io.Serializable
