package com.lorrelor.cash

/**
 * Summary of the referral program state. Pure data — no Android deps.
 */
data class ReferralSummary(
    val enabled: Boolean = false,
    val code: String = "",
    val inviteUrl: String = "",
    val rewardAmountUsd: String = "0",
    val minSpendUsd: String = "5",
    val invitedCount: Int = 0,
    val friendsTotalSpendUsd: String = "0",
    val rewardsEarnedUsd: String = "0"
)
