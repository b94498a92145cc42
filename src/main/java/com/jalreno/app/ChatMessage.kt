/*
 * Holds one message, linked to a chat by chatId; type defaults to "text" and seen to false.
 */
package com.jalreno.app

data class ChatMessage(
    val id: String,
    val chatId: String,
    val text: String,
    val time: String,
    val mine: Boolean,
    val type: String = "text",
    val mediaUri: String = "",
    val seen: Boolean = false,
)
