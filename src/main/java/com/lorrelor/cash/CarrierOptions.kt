/*
 * Groups a list of amount strings with a list of prefix strings.
 */
package com.lorrelor.cash

data class CarrierOptions(
    val amounts: List<String>,
    val prefixes: List<String>,
)
