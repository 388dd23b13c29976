/*
 * Immutable banner record: id, texts, optional image, link target and placement.
 */
package com.lorrelor.cash

data class StorefrontAdBanner(
    val id: Long,
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val linkUrl: String,
    val placement: String
)
