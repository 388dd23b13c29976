/*
 * Holds a payment setup: mode, destination, accepted currencies, optional code and QR data.
 */
package com.lorrelor.cash

data class ShamCashConfig(val mode: String, val destination: String, val currencies: List<String>, val paymentCode: String?, val qrDataUri: String?)
