/*
 * Username lookup result: found flag, username, and optional name and photo.
 */
package com.lorrelor.cash

data class TelegramLookupResult(val found: Boolean, val username: String, val name: String?, val photo: String?)
