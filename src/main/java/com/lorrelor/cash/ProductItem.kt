/*
 * Holds one catalog product as the detail screen reads it: names, types, notes, input field
 * schemas and purchasable variants.
 */
package com.lorrelor.cash

data class ProductItem(
    val id: Long,
    val slug: String,
    val name: String,
    val nameAr: String,
    val productType: String,
    val fulfillmentType: String,
    val description: String,
    val purchaseNotesAr: String = "",
    val imageUrl: String? = null,
    val requiredFields: List<RequiredFieldSchema>,
    val variants: List<ProductVariantItem>,
)
