/*
 * Holds one inbox message as the fragment lists, shows and marks it read.
 */
package com.lorrelor.cash

data class InboxMessage(
    val id: Long,
    val title: String,
    val body: String,
    val link: String,
    val createdAt: String,
    val unread: Boolean,
)
