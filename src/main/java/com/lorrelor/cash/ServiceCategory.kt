/*
 * Immutable record of a category's id, two titles and description.
 */
package com.lorrelor.cash

data class ServiceCategory(
    val id: String,
    val titleAr: String,
    val titleEn: String,
    val description: String,
)
