/*
 * Holds one order's summary as an immutable value; price and currency are plain strings, and the
 * optional details default to empty maps or null.
 */
package com.lorrelor.cash

/**
 * As a data class, equals, hashCode and copy cover every constructor field, including both maps.
 */
data class OrderItemSummary(
    val orderNumber: String,
    val productName: String,
    val status: String,
    val fulfillmentType: String,
    val totalPrice: String,
    val currency: String,
    val providerReference: String?,
    val createdAt: String?,
    val delivery: Map<String, String> = emptyMap(),
    val customerInputs: Map<String, String> = emptyMap(),
    val failureReason: String? = null,
    val wifiCard: WifiCardReceipt? = null,
) : java.io.Serializable
