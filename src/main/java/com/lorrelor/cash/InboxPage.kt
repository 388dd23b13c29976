/*
 * Holds one fetched inbox page, the unread total and whether older messages remain.
 */
package com.lorrelor.cash

data class InboxPage(
    val messages: List<InboxMessage>,
    val unread: Int,
    val hasMore: Boolean,
)
