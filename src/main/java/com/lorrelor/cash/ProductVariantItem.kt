package com.lorrelor.cash

/**
 * A single variant of a product.
 */
data class ProductVariantItem(
    val id: Long,
    val name: String,
    val price: String,
    val currency: String,
    val inStock: Boolean,
    val hasWarranty: Boolean = false,
    val warrantyDays: Int? = null,
    val isFeatured: Boolean = false,
)
