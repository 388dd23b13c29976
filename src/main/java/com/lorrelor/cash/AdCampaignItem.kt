/*
 * Immutable record of one ad campaign: its placement, impression counts, money amounts and review
 * status.
 */
package com.lorrelor.cash

/**
 * Money amounts are kept as strings next to a currency code, and nullable fields may be absent.
 */
data class AdCampaignItem(
    val id: Long,
    val title: String,
    val subtitle: String,
    val linkUrl: String?,
    val placement: String,
    val displayDays: Int,
    val impressionLimit: Int?,
    val impressionCount: Int,
    val costPerView: String?,
    val currency: String,
    val budget: String,
    val totalPrice: String,
    val refundedAmount: String?,
    val status: String,
    val rejectionReason: String?,
    val canCancel: Boolean,
    val canDelete: Boolean,
    val createdAt: String?
)
