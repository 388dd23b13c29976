/*
 * Holds one catalog entry's id and name, with optional text fields.
 */
package com.lorrelor.cash

data class CatalogPair(
    val id: String,
    val name: String,
    val search: String = "",
    val iso: String = "",
    val servers: String = "",
)
