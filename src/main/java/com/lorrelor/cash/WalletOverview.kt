/*
 * Bundles deposit methods, deposits and currency flags into one snapshot; shamCash and sypPerUsd
 * may be null.
 */
package com.lorrelor.cash

data class WalletOverview(
    val methods: List<DepositMethodItem>,
    val deposits: List<WalletDepositItem>,
    val shamCash: ShamCashConfig?,
    val exchangeAvailable: Boolean,
    val sypPerUsd: String?,
    val usdEnabled: Boolean,
    val sypEnabled: Boolean,
)
