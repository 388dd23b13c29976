/*
 * Immutable customer snapshot holding identity, balances, unread count and nested referral and
 * reseller API details, with defaults so callers may omit optional fields.
 */
package com.lorrelor.cash

/**
 * Money fields are strings, so parse before doing arithmetic.
 */
data class CustomerProfile(
    val id: Long,
    val name: String,
    val email: String,
    val phone: String? = null,
    val customerNumber: String?,
    val tier: String,
    val usdBalance: String,
    val usdAvailable: String,
    val sypBalance: String,
    val unread: Int = 0,
    val pushId: String = "",
    val isWifiOwner: Boolean = false,
    val spentUsd: String = "0.00",
    val spentSyp: String = "0.00",
    val referral: ReferralSummary = ReferralSummary(),
    val resellerApi: ResellerApiInfo = ResellerApiInfo()
)
