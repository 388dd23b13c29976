/*
 * Immutable record of a field's key, label text, type and required flag.
 */
package com.lorrelor.cash

data class RequiredFieldSchema(
    val key: String,
    val labelAr: String,
    val type: String,
    val required: Boolean,
)
