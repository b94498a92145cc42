/*
 * Holds one chat list entry; unread and colorIndex default to 0, and every flag defaults to false.
 */
package com.jalreno.app

data class ChatRow(
    val id: String,
    val title: String,
    val lastMessage: String,
    val time: String,
    val unread: Int = 0,
    val group: Boolean = false,
    val pinned: Boolean = false,
    val online: Boolean = false,
    val colorIndex: Int = 0,
)
