/*
 * Turns Arabic-Indic and Extended Arabic-Indic digits in a trimmed string into ASCII.
 */
package com.lorrelor.cash

fun westernNumber(value: String) = buildString { value.trim().forEach {
    when (it.code) {
        in 1632..1641 -> append('0' + it.code - 1632)
        in 1776..1785 -> append('0' + it.code - 1776)
        // The Arabic decimal separator and commas both become '.', so "1,5" reads "1.5".
        1643, 44 -> append('.')
        else -> append(it)
    }
} }
