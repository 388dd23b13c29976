/*
 * Bundles the campaign list with currency, markup, placement and minCpv settings.
 */
package com.lorrelor.cash

data class AdCampaignsOverview(
    val currencies: List<String>,
    val defaultCurrency: String,
    val markup: String,
    val minCpv: Map<String, String>,
    val placements: List<String>,
    val campaigns: List<AdCampaignItem>
)
